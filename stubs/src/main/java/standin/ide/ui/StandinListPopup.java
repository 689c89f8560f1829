// Stand-in for IntelliJ IDEA: the list popup behind JBPopupFactory.createPopupChooserBuilder. Recorded in Shown;
// headless it picks the item the next DialogAnswers answer names (no answer: none); with a screen it is a
// real list window (Enter or double click chooses, Escape cancels).
package standin.ide.ui;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ui.popup.IPopupChooserBuilder;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.Consumer;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import org.jetbrains.annotations.NotNull;

/**
 * Lists the items by namer or String.valueOf and records them, then takes a scripted answer,
 * chooses nothing when unattended, or opens a Swing dialog. The namer here only matches answers
 * and labels the record, with no filtering as the user types, unlike IntelliJ's chooser popup,
 * which uses it for speed search.
 */
public final class StandinListPopup<T> implements JBPopup {
  private final Builder<T> b;
  private boolean disposed;
  private boolean visible;
  private JDialog window;

  private StandinListPopup(Builder<T> b) {
    this.b = b;
  }

  private String nameOf(T item) {
    return b.namer != null ? b.namer.apply(item) : String.valueOf(item);
  }

  private void doShow(String where) {
    List<String> names = new ArrayList<>();
    for (T item : b.items) {
      names.add(nameOf(item));
    }
    Shown.Entry entry = Shown.record(Shown.Kind.POPUP, b.title, names + " " + where);
    DialogAnswers.Answer answer = DialogAnswers.next();
    if (answer != null) {
      if (!answer.ok || answer.items.isEmpty()) {
        entry.result = "cancelled";
        return;
      }
      List<T> chosen = new ArrayList<>();
      for (String wanted : answer.items) {
        T found = null;
        for (T item : b.items) {
          if (wanted.equals(nameOf(item))) {
            found = item;
            break;
          }
        }
        if (found == null) {
          throw new IllegalStateException("popup has no item '" + wanted + "': " + names);
        }
        chosen.add(found);
      }
      entry.result = "chose " + answer.items;
      choose(chosen);
      return;
    }
    if (!DialogAnswers.attended()) {
      entry.result = "nothing chosen (unattended, no answer)";
      return;
    }
    showWindow(entry);
  }

  private void choose(List<T> chosen) {
    if (b.callback != null && !chosen.isEmpty()) {
      b.callback.consume(chosen.get(0));
    }
    if (b.multiCallback != null) {
      b.multiCallback.consume(new LinkedHashSet<>(chosen));
    }
  }

  @SuppressWarnings("unchecked")
  private void showWindow(Shown.Entry entry) {
    SwingUtilities.invokeLater(() -> {
      JList<T> list = new JList<>((T[]) b.items.toArray());
      list.setSelectionMode(b.selectionMode);
      if (b.renderer != null) {
        list.setCellRenderer(b.renderer);
      }
      if (!b.items.isEmpty()) {
        list.setSelectedIndex(0);
      }
      window = new JDialog((Window) null, b.title);
      window.setUndecorated(b.title.isEmpty());
      Runnable accept = () -> {
        List<T> chosen = list.getSelectedValuesList();
        List<String> chosenNames = new ArrayList<>();
        chosen.forEach(t -> chosenNames.add(nameOf(t)));
        entry.result = "chose " + chosenNames;
        cancel();
        choose(chosen);
      };
      list.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          if (e.getClickCount() >= 2) {
            accept.run();
          }
        }
      });
      list.addKeyListener(new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            accept.run();
          } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            entry.result = "cancelled";
            cancel();
          }
        }
      });
      window.getContentPane().add(new JScrollPane(list));
      window.pack();
      // The dialog goes to the mouse pointer, or to the screen centre when there is none, whatever
      // caret, point or data context the show call named, unlike IntelliJ, which places the popup
      // there.
      Point p = MouseInfo.getPointerInfo() != null ? MouseInfo.getPointerInfo().getLocation() : null;
      if (p != null) {
        window.setLocation(p);
      } else {
        window.setLocationRelativeTo(null);
      }
      window.setVisible(true);
      list.requestFocusInWindow();
    });
  }

  @Override
  public void showInBestPositionFor(@NotNull DataContext dataContext) {
    visible = true;
    doShow("(best position for data context)");
  }

  @Override
  public void showInBestPositionFor(@NotNull Editor editor) {
    visible = true;
    doShow("(at caret " + editor.getCaretModel().getOffset() + ")");
  }

  @Override
  public void show(@NotNull RelativePoint point) {
    visible = true;
    doShow("(at " + point + ")");
  }

  @Override
  public void showInFocusCenter() {
    visible = true;
    doShow("(in focus center)");
  }

  @Override
  public void cancel() {
    visible = false;
    dispose();
  }

  @Override
  public boolean isVisible() {
    return visible && !disposed;
  }

  @Override
  public boolean isDisposed() {
    return disposed;
  }

  @Override
  public void dispose() {
    disposed = true;
    if (window != null) {
      JDialog w = window;
      SwingUtilities.invokeLater(w::dispose);
    }
  }

  public static final class Builder<T> implements IPopupChooserBuilder<T> {
    private final List<T> items;
    private String title = "";
    private int selectionMode = ListSelectionModel.SINGLE_SELECTION;
    private Consumer<? super T> callback;
    private Consumer<? super Set<? extends T>> multiCallback;
    private ListCellRenderer<? super T> renderer;
    private Function<? super T, String> namer;

    public Builder(List<? extends T> items) {
      this.items = new ArrayList<>(items);
    }

    @Override
    public IPopupChooserBuilder<T> setTitle(@NotNull String title) {
      this.title = title;
      return this;
    }

    @Override
    public IPopupChooserBuilder<T> setSelectionMode(int selection) {
      this.selectionMode = selection;
      return this;
    }

    @Override
    public IPopupChooserBuilder<T> setItemChosenCallback(@NotNull Consumer<? super T> callback) {
      this.callback = callback;
      return this;
    }

    @Override
    public IPopupChooserBuilder<T> setItemsChosenCallback(@NotNull Consumer<? super Set<? extends T>> callback) {
      this.multiCallback = callback;
      return this;
    }

    @Override
    public IPopupChooserBuilder<T> setRenderer(ListCellRenderer<? super T> renderer) {
      this.renderer = renderer;
      return this;
    }

    @Override
    public IPopupChooserBuilder<T> setNamerForFiltering(Function<? super T, String> namer) {
      this.namer = namer;
      return this;
    }

    @Override
    public @NotNull JBPopup createPopup() {
      return new StandinListPopup<>(this);
    }
  }
}
