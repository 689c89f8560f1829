// Stand-in for IntelliJ IDEA: the balloon behind JBPopupFactory.createHtmlTextBalloonBuilder. It is recorded in
// Shown when created (so it is not lost if showing fails) and marked shown when shown; with a screen it
// appears as a small window with the HTML text and working links.
package standin.ide.ui;

import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.ui.awt.RelativePoint;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import org.jetbrains.annotations.NotNull;

/**
 * Records the balloon in Shown as not shown when it is built, and marks it shown, with where, when
 * it is shown; showing does nothing after dispose, and a real window appears only when the run is
 * attended. The fade-out time is ignored, unlike IntelliJ, where a balloon with a fade-out time
 * hides itself after that delay. Hide is the same as dispose, a double click hides the window, and
 * link clicks go to the listener and hide the balloon when setHideOnLinkClick was set.
 */
public final class StandinBalloon implements Balloon {
  private final Shown.Entry entry;
  private final String html;
  private final Color fill;
  private final HyperlinkListener listener;
  private final boolean hideOnLinkClick;
  private JWindow window;
  private boolean disposed;

  private StandinBalloon(Builder b) {
    this.html = b.html;
    this.fill = b.fill;
    this.listener = b.listener;
    this.hideOnLinkClick = b.hideOnLinkClick;
    this.entry = Shown.record(Shown.Kind.BALLOON, b.title.isEmpty() ? b.type : b.type + " " + b.title, b.html, false, b.listener);
    this.entry.afterLinkClick = href -> {
      if (hideOnLinkClick) {
        hide();
      }
    };
  }

  public Shown.Entry getEntry() {
    return entry;
  }

  public String getHtml() {
    return html;
  }

  @Override
  public void show(RelativePoint target, Position preferredPosition) {
    Point p = target == null ? null : target.getScreenPoint();
    showAt(p, "at " + (p == null ? "?" : p.x + "," + p.y) + " " + preferredPosition);
  }

  @Override
  public void showInCenterOf(JComponent component) {
    showAt(null, "in center of " + (component == null ? "screen" : component.getClass().getSimpleName()));
  }

  private void showAt(Point screenPoint, String where) {
    if (disposed) {
      return;
    }
    entry.shown = true;
    if (entry.result == null) {
      entry.result = "shown " + where;
    }
    if (!DialogAnswers.attended()) {
      return;
    }
    SwingUtilities.invokeLater(() -> {
      if (window == null) {
        window = new JWindow((Window) null);
        JEditorPane pane = new JEditorPane("text/html", html);
        pane.setEditable(false);
        pane.setBackground(fill);
        pane.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        pane.addHyperlinkListener(e -> {
          if (listener != null) {
            listener.hyperlinkUpdate(e);
          }
          if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && hideOnLinkClick) {
            hide();
          }
        });
        pane.addMouseListener(new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() > 1) {
              hide();
            }
          }
        });
        window.getContentPane().add(pane, BorderLayout.CENTER);
        window.pack();
      }
      if (screenPoint != null) {
        window.setLocation(screenPoint);
      } else {
        window.setLocationRelativeTo((Component) null);
      }
      window.setVisible(true);
    });
  }

  @Override
  public void hide() {
    dispose();
  }

  @Override
  public boolean isDisposed() {
    return disposed;
  }

  @Override
  public void dispose() {
    disposed = true;
    if (window != null) {
      JWindow w = window;
      SwingUtilities.invokeLater(w::dispose);
    }
  }

  public static final class Builder implements BalloonBuilder {
    private final String html;
    private final String type;
    private final HyperlinkListener listener;
    private Color fill;
    private String title = "";
    private boolean hideOnLinkClick;

    public Builder(String html, String type, Color fill, HyperlinkListener listener) {
      this.html = html;
      this.type = type;
      this.fill = fill;
      this.listener = listener;
    }

    @Override
    public @NotNull BalloonBuilder setHideOnLinkClick(boolean hide) {
      this.hideOnLinkClick = hide;
      return this;
    }

    @Override
    public @NotNull BalloonBuilder setTitle(String title) {
      this.title = title == null ? "" : title;
      return this;
    }

    @Override
    public @NotNull BalloonBuilder setFillColor(@NotNull Color color) {
      this.fill = color;
      return this;
    }

    @Override
    public @NotNull BalloonBuilder setFadeoutTime(long fadeoutTime) {
      return this;
    }

    @Override
    public @NotNull Balloon createBalloon() {
      return new StandinBalloon(this);
    }
  }
}
