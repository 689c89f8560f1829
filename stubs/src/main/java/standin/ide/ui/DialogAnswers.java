// Stand-in for IntelliJ IDEA: answers for dialogs, choosers and list popups, set by a test or run (never by
// plugin code). Each dialog/chooser/popup the plugin shows takes the next answer, in order.
// Without an answer: unattended (no screen, or -Dstandin.ui.unattended=true as in tests) -> dialog cancelled,
// popup picks nothing; attended (a screen) -> shown for real.
// The system property standin.ui.answers may preset answers: "ok:item1,item2;cancel;ok" ...
package standin.ide.ui;

import com.intellij.openapi.ui.DialogWrapper;
import java.awt.GraphicsEnvironment;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

public final class DialogAnswers {
  /** One answer: OK or cancel, the items to select (by their text), and a hook run on the dialog before OK. */
  public static final class Answer {
    public final boolean ok;
    public final List<String> items;
    public final Consumer<DialogWrapper> hook;

    public Answer(boolean ok, List<String> items, Consumer<DialogWrapper> hook) {
      this.ok = ok;
      this.items = items == null ? List.of() : List.copyOf(items);
      this.hook = hook;
    }

    @Override
    public String toString() {
      return (ok ? "ok" : "cancel") + (items.isEmpty() ? "" : " " + items) + (hook != null ? " +hook" : "");
    }
  }

  private static final Deque<Answer> QUEUE = new ArrayDeque<>();

  static {
    String preset = System.getProperty("standin.ui.answers");
    if (preset != null && !preset.isBlank()) {
      for (String part : preset.split(";")) {
        String p = part.trim();
        if (p.startsWith("cancel")) {
          cancel();
        } else if (p.startsWith("ok")) {
          String rest = p.length() > 2 && p.charAt(2) == ':' ? p.substring(3) : "";
          ok(rest.isEmpty() ? new String[0] : rest.split(","));
        }
      }
    }
  }

  private DialogAnswers() {
  }

  /** Whether a person is there to answer: a screen, and not the unattended setting. */
  public static boolean attended() {
    return !GraphicsEnvironment.isHeadless() && !Boolean.getBoolean("standin.ui.unattended");
  }

  /** Press OK, first selecting the items with these texts (chooser members, classes, packages, list rows). */
  public static synchronized void ok(String... items) {
    QUEUE.add(new Answer(true, Arrays.asList(items), null));
  }

  /** Run the hook on the dialog (e.g. fill its fields), then press OK. */
  public static synchronized void okWith(Consumer<DialogWrapper> hook, String... items) {
    QUEUE.add(new Answer(true, Arrays.asList(items), hook));
  }

  public static synchronized void cancel() {
    QUEUE.add(new Answer(false, List.of(), null));
  }

  /** For a list popup: choose this item. */
  public static void choose(String item) {
    ok(item);
  }

  public static synchronized void add(Answer answer) {
    QUEUE.add(answer);
  }

  /** The next answer, or null if none is left. */
  public static synchronized Answer next() {
    return QUEUE.poll();
  }

  public static synchronized List<Answer> pending() {
    return new ArrayList<>(QUEUE);
  }

  public static synchronized void clear() {
    QUEUE.clear();
  }
}
