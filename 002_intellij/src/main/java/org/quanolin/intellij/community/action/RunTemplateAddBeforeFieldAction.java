/*
 * Runs the stored template against the stored JSON property targets when the action fires. The
 * edit happens inside a write action and an undoable command. Afterwards any postponed PSI work on
 * the document is flushed and the action's presentation is hidden.
 */
package org.quanolin.intellij.community.action;

import com.intellij.codeInsight.template.Template;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;

import java.util.HashMap;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class RunTemplateAddBeforeFieldAction extends RunTemplateAction {

    public RunTemplateAddBeforeFieldAction(Template template, JsonProperty targetFields, Icon icon) {
        super(template, targetFields, icon);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // Editor and project both come from the event's data context, so the action works on
        // whichever editor triggered it.
        final DataContext dataContext = e.getDataContext();
        final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
        final Project project = CommonDataKeys.PROJECT.getData(dataContext);

        e.getPresentation().setText("Add");

        // The file is resolved from the editor's document; it stays null when no editor is
        // present.
        VirtualFile vf = editor == null ? null : FileDocumentManager.getInstance().getFile(editor.getDocument());
        FileEditor fileEditor = FileEditorManager.getInstance(project).getSelectedEditor(vf);
        // Both the template run and the document unblocking change the document, so they share one
        // write action.
        WriteAction.run(() -> {
            // Wrapping the run in a command makes the template insertion one undo step; it has an
            // empty name and a null group id. The inherited runTemplate gets a fresh empty
            // variable map and a false flag.
            CommandProcessor.getInstance().executeCommand(project, () ->
                            runTemplate(super.getTargetFields(), editor, super.getTemplate(), new HashMap<>(), project, false),
                    "",
                    null);
            // The unblock step runs only when the selected file editor can be viewed as an
            // EditorEx.
            EditorEx editor1 = EditorUtil.getEditorEx(fileEditor);
            if (editor1 != null) {
                // Flushes pending PSI-driven changes so the document can be edited directly again
                // after the template.
                PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
            }
            // The action hides itself once it has run.
            e.getPresentation().setVisible(false);
        });
    }
}
