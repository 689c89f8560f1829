// Stand-in for IntelliJ IDEA: an editor over the real Document of a file (caret offset, moved by edits, and scroll target kept).
package standin.ide.ui;

import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds a caret offset and a last-scrolled offset over a Document, and a document listener shifts
 * the caret after edits before it and clamps it into replaced text. Scrolling only records the
 * caret offset, and the component is an empty JPanel, unlike IntelliJ, whose editor paints the
 * text and moves its viewport.
 */
public final class EditorImpl extends UserDataHolderBase implements EditorEx {
  private final Project project;
  private final VirtualFile file;
  private final Document document;
  private int caretOffset;
  private int scrolledTo = -1;
  private JComponent component;
  private boolean disposed;

  private final CaretModel caretModel = new CaretModel() {
    @Override
    public int getOffset() {
      return Math.min(caretOffset, document.getTextLength());
    }

    @Override
    public void moveToOffset(int offset) {
      caretOffset = Math.max(0, Math.min(offset, document.getTextLength()));
    }
  };

  private final ScrollingModel scrollingModel = new ScrollingModel() {
    @Override
    public void scrollToCaret(@NotNull ScrollType scrollType) {
      scrolledTo = caretModel.getOffset();
    }
  };

  public EditorImpl(@Nullable Project project, @Nullable VirtualFile file, @NotNull Document document) {
    this.project = project;
    this.file = file;
    this.document = document;
    // as the IDE's caret (a range marker): an edit before it moves it, one around it leaves it at most after the new text
    document.addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(@NotNull DocumentEvent e) {
        int end = e.getOffset() + e.getOldLength();
        if (caretOffset > end || caretOffset == end && e.getOldLength() > 0) caretOffset += e.getNewLength() - e.getOldLength();
        else if (caretOffset > e.getOffset()) caretOffset = Math.min(caretOffset, e.getOffset() + e.getNewLength());
      }
    });
  }

  @Override
  public @NotNull Document getDocument() {
    return document;
  }

  @Override
  public @Nullable Project getProject() {
    return project;
  }

  @Override
  public @Nullable VirtualFile getVirtualFile() {
    return file;
  }

  @Override
  public @NotNull CaretModel getCaretModel() {
    return caretModel;
  }

  @Override
  public @NotNull ScrollingModel getScrollingModel() {
    return scrollingModel;
  }

  /** The offset the view was last scrolled to, -1 if never. */
  public int getScrolledTo() {
    return scrolledTo;
  }

  @Override
  public @NotNull JComponent getComponent() {
    if (component == null) {
      component = new JPanel();
    }
    return component;
  }

  @Override
  public @NotNull JComponent getContentComponent() {
    return getComponent();
  }

  @Override
  public boolean isViewer() {
    return !document.isWritable();
  }

  @Override
  public boolean isDisposed() {
    return disposed;
  }

  public void dispose() {
    disposed = true;
  }

  /** Line and column (1-based) of an offset, for printing where the user is. */
  public String position(int offset) {
    int o = Math.max(0, Math.min(offset, document.getTextLength()));
    int line = document.getLineNumber(o);
    return (line + 1) + ":" + (o - document.getLineStartOffset(line) + 1);
  }

  @Override
  public String toString() {
    return "Editor(" + (file != null ? file.getPath() : "?") + " @" + caretModel.getOffset() + ")";
  }
}
