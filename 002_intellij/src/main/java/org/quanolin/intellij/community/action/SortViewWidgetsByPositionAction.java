/*
 * Reorders the items of a view's widgets array by each widget's position value. actionPerformed
 * gets the array and its object items from JView and sorts a copy of the items. run then swaps the
 * whole array for a newly built one holding the sorted texts, and formats it. The swap runs as one
 * command, so it can be undone in a single step.
 */
package org.quanolin.intellij.community.action;

import com.intellij.codeInsight.actions.VcsFacade;
import com.intellij.json.JsonUtil;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.quanolin.intellij.community.common.conf.JView;
import org.quanolin.intellij.community.common.util.FormattingServiceUtil;
import org.quanolin.intellij.community.common.util.JsonElementGenerator;
import org.jetbrains.annotations.NotNull;

public class SortViewWidgetsByPositionAction extends DumbAwareAction {

    public SortViewWidgetsByPositionAction(Icon icon) {
        super(icon);
        // Allowed inside modal dialogs and injected-language fragments.
        this.setEnabledInModalContext(true);
        this.setInjectedContext(true);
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
        // Popup menus hide the disabled action; other places show it greyed out.
        if (ActionPlaces.isPopupPlace(e.getPlace())) {
            e.getPresentation().setVisible(enabled);
        } else {
            e.getPresentation().setVisible(true);
        }
        e.getPresentation().setText("Sort by Position");

        if (multiSelection) {
            e.getPresentation().setEnabledAndVisible(false);
        }

    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        DataContext dataContext = e.getDataContext();
        Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
        Project project = CommonDataKeys.PROJECT.getData(dataContext);
        e.getPresentation().setText("Sort");

        VirtualFile vf = editor == null ? null : FileDocumentManager.getInstance().getFile(editor.getDocument());
        PsiFile file = PsiManager.getInstance(project).findFile(vf);
        // Anything other than a JSON file, including no file found, ends the action without
        // changes.
        if (!(file instanceof JsonFile)) {
            return;
        }
        // The pair holds the widgets array and its object items.
        Pair<JsonArray, List<JsonObject>> allViewWidgets = JView.getAllViewWidgets((JsonFile) file);
        List<JsonObject> widgetsItems = allViewWidgets.getSecond();
        JsonArray widgets = allViewWidgets.getFirst();

        // A widget without a position sorts as 0, and the stream sort is stable, so equal
        // positions keep their order: positions 2, none, 1 become none, 1, 2.
        List<JsonObject> sorted = widgetsItems
                .stream()
                .sorted(Comparator.comparing((JsonObject widget) -> JView.getViewWidgetPosition(widget).orElse(0d)))
                .collect(Collectors.toList());

        FileEditor fileEditor = FileEditorManager.getInstance(project).getSelectedEditor(vf);
        Document document = editor.getDocument();
        // Pending PSI changes are pushed into the document first, so the replacement edits an
        // unblocked document.
        PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
        // With no widget items there is nothing to reorder, so no command is issued.
        if (!widgetsItems.isEmpty()) {
            CommandProcessor
                    .getInstance()
                    .executeCommand(project, () -> run(project, editor.getDocument(), widgets, sorted), "", null);
        }

        EditorEx editorEx = EditorUtil.getEditorEx(fileEditor);
        if (editorEx != null) {
            PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
        }
        // Visibility afterwards depends on whether the file is a JSON file by the platform's
        // check.
        e.getPresentation().setVisible(file != null && JsonUtil.isJsonFile(vf, editor.getProject()));
    }

    /**
     * Builds the new array from the text of each sorted object, so widgets keep their exact
     * content and only their order changes. The replacement happens in a write action as a heavy
     * modification task. The element returned by replace, which is the one now in the tree, is the
     * one that gets formatted.
     */
    public void run(Project project, Document document, JsonArray widgetsItems, List<JsonObject> sorted) {
        JsonArray sortedArray = new JsonElementGenerator(project).createArrayOfObjects(
                sorted.stream().map(PsiElement::getText).collect(Collectors.toList())
        );

        ApplicationManager.getApplication().runWriteAction(() -> VcsFacade.getInstance().runHeavyModificationTask(project, document, () -> {
            PsiElement inserted = widgetsItems.replace(sortedArray);
            FormattingServiceUtil.formatElement(inserted, false);
        }));
    }
}
