/*
 * Undoes the latest undoable action in the project's currently selected editor, inside a write
 * command action.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;

public class UndoUtils {

    private UndoUtils() {
    }

    public static void undoLastOperation(Project project) {
        WriteCommandAction.runWriteCommandAction(project, (Computable<Void>) () -> {
            UndoManager undoManager = UndoManager.getInstance(project);
            FileEditor editor = FileEditorManager.getInstance(project).getSelectedEditor();
            // When no undo is available for that editor, nothing happens; the Computable returns
            // null only to satisfy its Void type.
            if (undoManager.isUndoAvailable(editor)) {
                undoManager.undo(editor);
            }
            return null;
        });
    }
}
