// Stand-in for IntelliJ IDEA: the record of everything the stand-in IDE showed to the user (balloons, popups,
// dialogs, opened files, browser pages, status texts), so a run can print it.
package standin.ide.ui;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public final class Shown {
  public enum Kind { BALLOON, POPUP, DIALOG, OPEN_FILE, BROWSER, STATUS, ACTION }

  /** One thing shown. {@code text} is what the user saw; {@code result} how it ended (OK, chosen item...). */
  public static final class Entry {
    public final Kind kind;
    public final String title;
    public final String text;
    public volatile String result;
    public volatile boolean shown;
    /** For balloons: the plugin's link listener, so a run can click a link. */
    public final HyperlinkListener linkListener;
    /** Called after a link click (e.g. to hide the balloon). */
    public Consumer<String> afterLinkClick;

    Entry(Kind kind, String title, String text, boolean shown, HyperlinkListener linkListener) {
      this.kind = kind;
      this.title = title;
      this.text = text;
      this.shown = shown;
      this.linkListener = linkListener;
    }

    /** Clicks the link with the given href in a balloon, as the user would. */
    public void clickLink(String href) {
      if (linkListener == null) {
        throw new IllegalStateException("no link listener on " + this);
      }
      linkListener.hyperlinkUpdate(new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, href));
      if (afterLinkClick != null) {
        afterLinkClick.accept(href);
      }
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder(kind.name());
      if (!shown) {
        sb.append(" (created, not shown)");
      }
      if (title != null && !title.isEmpty()) {
        sb.append(" [").append(title).append(']');
      }
      if (text != null && !text.isEmpty()) {
        sb.append(": ").append(text);
      }
      if (result != null) {
        sb.append(" -> ").append(result);
      }
      return sb.toString();
    }
  }

  private static final List<Entry> ENTRIES = new ArrayList<>();
  /** Print each entry to stderr as it is recorded (system property standin.ui.echo=true). */
  public static volatile boolean echo = Boolean.getBoolean("standin.ui.echo");

  private Shown() {
  }

  public static Entry record(Kind kind, String title, String text) {
    return record(kind, title, text, true, null);
  }

  public static Entry record(Kind kind, String title, String text, boolean shown, HyperlinkListener listener) {
    Entry e = new Entry(kind, title, text, shown, listener);
    synchronized (ENTRIES) {
      ENTRIES.add(e);
    }
    if (echo) {
      System.err.println("[shown] " + e);
    }
    return e;
  }

  public static List<Entry> all() {
    synchronized (ENTRIES) {
      return new ArrayList<>(ENTRIES);
    }
  }

  public static List<Entry> of(Kind kind) {
    List<Entry> out = new ArrayList<>();
    for (Entry e : all()) {
      if (e.kind == kind) {
        out.add(e);
      }
    }
    return out;
  }

  public static Entry last(Kind kind) {
    List<Entry> list = of(kind);
    return list.isEmpty() ? null : list.get(list.size() - 1);
  }

  public static void clear() {
    synchronized (ENTRIES) {
      ENTRIES.clear();
    }
  }

  public static void print(PrintStream out) {
    for (Entry e : all()) {
      out.println(e);
    }
  }
}
