/*
 * Adds a new entry to a JSON array in the open editor by running a live template at a chosen spot.
 * The action is built with a template and the JSON property whose value is the target array.
 * update labels the action with the template's description, and actionPerformed picks the caret
 * position and calls the static runTemplate helper. runTemplate flushes pending PSI changes, moves
 * the caret to an element's start and starts the template with reformatting on.
 */
package org.quanolin.intellij.community.action;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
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
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.quanolin.intellij.community.common.util.JsonElementGenerator;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RunTemplateAction extends DumbAwareAction {

    /**
     * Live template inserted on each run; its description also becomes the action's text.
     */
    private final Template template;
    /**
     * Property whose value must be a JSON array, since actionPerformed casts it to JsonArray.
     */
    private final JsonProperty targetFields;

    public RunTemplateAction(Template template, JsonProperty targetFields, Icon icon) {
        super(icon);
        this.targetFields = targetFields;
        // Lets the action run inside modal dialogs and in injected-language fragments as well.
        this.setEnabledInModalContext(true);
        this.setInjectedContext(true);
        this.template = template;
    }

    public Template getTemplate() {
        return template;
    }

    public JsonProperty getTargetFields() {
        return targetFields;
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // update only reads the data context and presentation, so the platform may call it on a
        // background thread.
        return ActionUpdateThread.BGT;
    }

    /**
     * Does nothing if the template or the element is null. Pending PSI changes are committed to
     * the document before the caret moves and again before the template starts, so the template
     * writes into an unblocked document at the element's start offset. runInSeparateCommand tells
     * the template manager whether to open its own command.
     */
    public static <T extends PsiElement> void runTemplate(T psiElement, Editor editor, @Nullable Template template,
            Map<String, String> predefinedVars, Project project, boolean runInSeparateCommand) {
        if (template != null && psiElement != null) {
            PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
            editor.getCaretModel().moveToOffset(psiElement.getTextRange().getStartOffset());
            PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
            template.setToReformat(true);
            TemplateManager
                    .getInstance(project)
                    .startTemplate(editor, template, runInSeparateCommand, predefinedVars, null);
        }
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        boolean enabled = false;
        boolean multiSelection = false;

        DataContext dataContext = e.getDataContext();
        Editor editor = CommonDataKeys.EDITOR.getData(dataContext);

        if (editor != null && FileDocumentManager.getInstance().getFile(editor.getDocument()) != null) {
            enabled = true;
        }
        e.getPresentation().setEnabled(enabled);
        // In popup menus a disabled action is hidden; in toolbars and main menus it stays visible
        // but greyed out.
        if (ActionPlaces.isPopupPlace(e.getPlace())) {
            e.getPresentation().setVisible(enabled);
        } else {
            e.getPresentation().setVisible(true);
        }
        e.getPresentation().setText(template.getDescription());

        if (multiSelection) {
            e.getPresentation().setEnabledAndVisible(false);
        }

    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        DataContext dataContext = e.getDataContext();
        Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
        Project project = CommonDataKeys.PROJECT.getData(dataContext);
        e.getPresentation().setText("Add");

        VirtualFile vf = null;
        if (editor != null) {
            vf = FileDocumentManager.getInstance().getFile(editor.getDocument());
        }

        PsiFile file = PsiManager.getInstance(project).findFile(vf);
        JsonFile jsonFile = (JsonFile) file;
        JsonFacade.getTopLevelObject(jsonFile);

        JsonArray fields = (JsonArray) targetFields.getValue();
        JsonElementGenerator json = new JsonElementGenerator(project);
        FileEditor fileEditor = FileEditorManager.getInstance(project).getSelectedEditor(vf);

        WriteAction.run(() -> {
            // With existing items, the caret goes to the start of the first one, so the new entry
            // lands in front of it; the surrounding command already wraps this step, so the
            // template is started without a command of its own.
            if (!fields.getValueList().isEmpty()) {
                json.createComma();
                CommandProcessor
                        .getInstance()
                        .executeCommand(project, () -> {
                            PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
                            PsiElement element = fields.getValueList().get(0);
                            runTemplate(element, editor, template, new HashMap<>(), project, false);
                        }, "", null);
            } else {
                // For an empty array the anchor is its last child, the closing bracket in a
                // well-formed array, and the template opens its own command.
                PsiElement element = fields.getLastChild();
                runTemplate(element, editor, template, new HashMap<>(), project, true);
            }
        });

        EditorEx editorEx = EditorUtil.getEditorEx(fileEditor);
        if (editorEx != null) {
            PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
        }

        e.getPresentation().setVisible(false);
    }
}
