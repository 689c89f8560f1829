// Stand-in for IntelliJ IDEA: FileEditorManager (the open editors of a project), written from the plugin's calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FileEditorManager {
  public static FileEditorManager getInstance(@NotNull Project project) {
    return project.getService(FileEditorManager.class);
  }

  public abstract FileEditor @NotNull [] openFile(@NotNull VirtualFile file, boolean focusEditor);

  /**
   * The searchForOpen flag is ignored and the call goes to the two-argument openFile; in IntelliJ
   * IDEA this overload is abstract and the flag asks to reuse an editor already open in another
   * window.
   */
  public FileEditor @NotNull [] openFile(@NotNull VirtualFile file, boolean focusEditor, boolean searchForOpen) {
    return openFile(file, focusEditor);
  }

  public abstract @Nullable Editor openTextEditor(@NotNull OpenFileDescriptor descriptor, boolean focusEditor);

  public abstract @NotNull List<FileEditor> openEditor(@NotNull OpenFileDescriptor descriptor, boolean focusEditor);

  public abstract void closeFile(@NotNull VirtualFile file);

  public abstract boolean isFileOpen(@NotNull VirtualFile file);

  public abstract VirtualFile @NotNull [] getOpenFiles();

  public abstract VirtualFile @NotNull [] getSelectedFiles();

  public abstract FileEditor @NotNull [] getEditors(@NotNull VirtualFile file);

  public abstract FileEditor @NotNull [] getAllEditors();

  public abstract @Nullable FileEditor getSelectedEditor();

  public abstract @Nullable FileEditor getSelectedEditor(@NotNull VirtualFile file);

  public abstract @Nullable Editor getSelectedTextEditor();

  public abstract @NotNull Project getProject();
}
