// Stand-in for IntelliJ IDEA: UndoManager (undo of the edits made by commands), written from the plugin's calls.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UndoManager {
  public static UndoManager getInstance(@NotNull Project project) {
    return project.getService(UndoManager.class);
  }

  /** Whether the last command that changed the editor's document (any editor for null) can be undone. */
  public abstract boolean isUndoAvailable(@Nullable FileEditor editor);

  public abstract void undo(@Nullable FileEditor editor);
}
