// Stand-in for IntelliJ IDEA: the text file editor (a tab) wrapping an EditorImpl.
package standin.ide.ui;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hands out the wrapped EditorImpl's own component and content component, where IntelliJ's text
 * editor wraps the editor in its own panel.
 */
public final class TextEditorImpl extends UserDataHolderBase implements TextEditor {
  private final VirtualFile file;
  private final EditorImpl editor;

  public TextEditorImpl(@NotNull VirtualFile file, @NotNull EditorImpl editor) {
    this.file = file;
    this.editor = editor;
  }

  @Override
  public @NotNull Editor getEditor() {
    return editor;
  }

  @Override
  public @NotNull JComponent getComponent() {
    return editor.getComponent();
  }

  @Override
  public @Nullable JComponent getPreferredFocusedComponent() {
    return editor.getContentComponent();
  }

  @Override
  public @NotNull String getName() {
    return "Text";
  }

  @Override
  public boolean isModified() {
    return FileDocumentManager.getInstance().isDocumentUnsaved(editor.getDocument());
  }

  @Override
  public boolean isValid() {
    return file.isValid() && !editor.isDisposed();
  }

  @Override
  public @NotNull VirtualFile getFile() {
    return file;
  }

  @Override
  public void dispose() {
    editor.dispose();
  }

  @Override
  public String toString() {
    return "TextEditor(" + file.getPath() + ")";
  }
}
