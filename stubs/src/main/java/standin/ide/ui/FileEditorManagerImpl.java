// Stand-in for IntelliJ IDEA: the project's open editors. Opening a file makes an editor on the file's real
// Document, selects it and records in Shown which file and where (offset, line:column) the user was taken.
package standin.ide.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps one editor per opened file, in opening order, and one selected file. Opening builds the
 * editor from the file's Document on first use, starts undo tracking and document listening, moves
 * the caret unless the offset is negative, records the file and position in Shown, and makes the
 * editor the data manager's focused one. The focusEditor argument is ignored, unlike IntelliJ,
 * which gives the editor focus when it is true, and a file without a Document opens nothing.
 */
public final class FileEditorManagerImpl extends FileEditorManager {
  private final Project project;
  private final Map<VirtualFile, TextEditorImpl> open = new LinkedHashMap<>();
  private VirtualFile selected;

  public FileEditorManagerImpl(@NotNull Project project) {
    this.project = project;
  }

  @Override
  public @NotNull Project getProject() {
    return project;
  }

  private synchronized @Nullable TextEditorImpl editorFor(@NotNull VirtualFile file) {
    TextEditorImpl editor = open.get(file);
    if (editor == null) {
      Document document = FileDocumentManager.getInstance().getDocument(file);
      if (document == null) {
        return null;
      }
      editor = new TextEditorImpl(file, new EditorImpl(project, file, document));
      open.put(file, editor);
      UndoManagerImpl undo = UndoManagerImpl.of(project);
      if (undo != null) {
        undo.track(document);
      }
      // as the IDE's PsiDocumentManager hears every document change: typed or template text marks the document
      // uncommitted, so the next commit reparses the PSI (the core's documents have no such listener)
      standin.ide.StandInProject.hearDocument(project, document); // once (FileDocumentManager attaches it too)
    }
    return editor;
  }

  /** Opens (or brings to front) the file; offset < 0 keeps the caret where it was. */
  public synchronized @Nullable TextEditorImpl open(@NotNull VirtualFile file, int offset, boolean focus) {
    TextEditorImpl editor = editorFor(file);
    if (editor == null) {
      Shown.record(Shown.Kind.OPEN_FILE, null, file.getPath()).result = "no document";
      return null;
    }
    EditorImpl e = (EditorImpl) editor.getEditor();
    if (offset >= 0) {
      e.getCaretModel().moveToOffset(offset);
    }
    selected = file;
    int at = e.getCaretModel().getOffset();
    Shown.record(Shown.Kind.OPEN_FILE, null, file.getPath() + " at offset " + at + " (" + e.position(at) + ")");
    DataManagerImpl.setFocusedEditor(project, e);
    return editor;
  }

  @Override
  public FileEditor @NotNull [] openFile(@NotNull VirtualFile file, boolean focusEditor) {
    TextEditorImpl editor = open(file, -1, focusEditor);
    return editor == null ? FileEditor.EMPTY_ARRAY : new FileEditor[]{editor};
  }

  @Override
  public @Nullable Editor openTextEditor(@NotNull OpenFileDescriptor descriptor, boolean focusEditor) {
    TextEditorImpl editor = open(descriptor.getFile(), descriptor.getOffset(), focusEditor);
    return editor == null ? null : editor.getEditor();
  }

  @Override
  public @NotNull List<FileEditor> openEditor(@NotNull OpenFileDescriptor descriptor, boolean focusEditor) {
    TextEditorImpl editor = open(descriptor.getFile(), descriptor.getOffset(), focusEditor);
    return editor == null ? List.of() : List.of(editor);
  }

  @Override
  public synchronized void closeFile(@NotNull VirtualFile file) {
    TextEditorImpl editor = open.remove(file);
    if (editor != null) {
      editor.dispose();
    }
    if (file.equals(selected)) {
      selected = open.isEmpty() ? null : new ArrayList<>(open.keySet()).get(open.size() - 1);
    }
  }

  @Override
  public synchronized boolean isFileOpen(@NotNull VirtualFile file) {
    return open.containsKey(file);
  }

  @Override
  public synchronized VirtualFile @NotNull [] getOpenFiles() {
    return open.keySet().toArray(VirtualFile.EMPTY_ARRAY);
  }

  @Override
  public synchronized VirtualFile @NotNull [] getSelectedFiles() {
    return selected == null ? VirtualFile.EMPTY_ARRAY : new VirtualFile[]{selected};
  }

  @Override
  public synchronized FileEditor @NotNull [] getEditors(@NotNull VirtualFile file) {
    TextEditorImpl editor = open.get(file);
    return editor == null ? FileEditor.EMPTY_ARRAY : new FileEditor[]{editor};
  }

  @Override
  public synchronized FileEditor @NotNull [] getAllEditors() {
    return open.values().toArray(FileEditor.EMPTY_ARRAY);
  }

  @Override
  public synchronized @Nullable FileEditor getSelectedEditor() {
    return selected == null ? null : open.get(selected);
  }

  @Override
  public synchronized @Nullable FileEditor getSelectedEditor(@NotNull VirtualFile file) {
    return open.get(file);
  }

  @Override
  public synchronized @Nullable Editor getSelectedTextEditor() {
    TextEditorImpl editor = selected == null ? null : open.get(selected);
    return editor == null ? null : editor.getEditor();
  }
}
