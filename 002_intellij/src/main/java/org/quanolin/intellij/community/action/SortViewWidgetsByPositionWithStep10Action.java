/*
 * Reorders the widget objects of a JSON view file by their position value and rewrites those
 * positions as 0, 10, 20 and so on. update enables the action when the editor's document is backed
 * by a file. actionPerformed gets the widgets array and its objects through JView, sorts a copy by
 * position and runs the rewrite as a single command. run makes the edits inside a write action: it
 * renumbers the position literals on the sorted objects, then swaps the whole array for one
 * rebuilt from their text and reformats it.
 */
package org.quanolin.intellij.community.action;

import com.intellij.codeInsight.actions.VcsFacade;
import com.intellij.json.JsonUtil;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonNumberLiteral;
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
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.jetbrains.annotations.NotNull;

public class SortViewWidgetsByPositionWithStep10Action extends DumbAwareAction {


    public SortViewWidgetsByPositionWithStep10Action(Icon icon) {
        super(icon);
        setEnabledInModalContext(true);
        setInjectedContext(true);
    }


    @Override
    public void update(@NotNull AnActionEvent e) {
        boolean enabled = false;
        boolean multiSelection = false;

        final DataContext dataContext = e.getDataContext();
        final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
        if (editor != null) {
            final VirtualFile vf = FileDocumentManager.getInstance().getFile(editor.getDocument());
            if (vf != null) {
                enabled = true;
            }
        }
        e.getPresentation().setEnabled(enabled);

        // In popup menus a disabled action is hidden. In other places it stays visible, greyed out
        // when disabled.
        if (ActionPlaces.isPopupPlace(e.getPlace())) {
            e.getPresentation().setVisible(enabled);
        } else {
            e.getPresentation().setVisible(true);
        }

        e.getPresentation().setText("Sort by Position with Step 10");
        if (multiSelection) {
            e.getPresentation().setEnabledAndVisible(false);
        }
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        final DataContext dataContext = e.getDataContext();
        final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
        final Project project = CommonDataKeys.PROJECT.getData(dataContext);
        e.getPresentation().setText("Sort");
        final VirtualFile vf = editor == null ? null : FileDocumentManager.getInstance().getFile(editor.getDocument());
        PsiFile file = PsiManager.getInstance(project).findFile(vf);
        // Any file that is not JSON ends the action without changes.
        if (!(file instanceof JsonFile)) {
            return;
        }
        Pair<JsonArray, List<JsonObject>> allViewWidgets = JView.getAllViewWidgets((JsonFile) file);
        List<JsonObject> widgetsItems = allViewWidgets.second;
        JsonArray widgets = allViewWidgets.first;
        // A widget with no position sorts as 0. Stream sorting is stable, so ties keep their
        // document order. For example, positions 30, missing, 5 sort as missing, 5, 30.
        List<JsonObject> sorted = widgetsItems.stream()
                .sorted(Comparator.comparing(widget -> JView.getViewWidgetPosition(widget).orElse((double) 0)))
                .collect(Collectors.toList());

        final FileEditor fileEditor = FileEditorManager.getInstance(project).getSelectedEditor(vf);

        final Document document = editor.getDocument();
        // Commits pending PSI changes to the document, so the command below sees PSI and document
        // text that agree.
        PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
        // An empty widget list skips the command entirely, so nothing is edited or reformatted.
        if (!widgetsItems.isEmpty())
            CommandProcessor.getInstance().executeCommand(project, () -> run(project, editor.getDocument(), widgets, sorted), "", null);


        // Commits again only when the selected file editor yields an EditorEx.
        final EditorEx editorex = EditorUtil.getEditorEx(fileEditor);
        if (editorex != null) {
            PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());

        }


        // Visibility is set after the edit and depends on the file being recognised as JSON for
        // this editor's project.
        e.getPresentation().setVisible(file != null && JsonUtil.isJsonFile(vf, editor.getProject()));

    }

    public void run(Project project, Document document, JsonArray widgetsItems, List<JsonObject> sorted) {
        // PSI replacement requires a write action. The edits also run inside the VCS facade's
        // heavy-modification task for this document.
        ApplicationManager.getApplication().runWriteAction(() -> {

            VcsFacade.getInstance().runHeavyModificationTask(project, document, () -> {
                PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);

                // renumber positions 0, 10, 20, ... in sorted order
                for (int index = 0; index < sorted.size(); index++) {
                    var widget = sorted.get(index);
                    // The slot comes from the sorted index, not from the old value. Four widgets
                    // get 0, 10, 20, 30.
                    var positionWithStep10 = index * 10;
                    JsonNumberLiteral position = JsonFacade.safeGetPropertyValueOfType(widget, JView.WIDGETS_WIDGET_POSITION);
                    // A widget without a numeric position literal gets no position but still uses
                    // its slot. If the second widget lacks one, the others become 0, 20, 30.
                    if (position != null) {
                        position.replace(new JsonElementGenerator(project).createValue(String.valueOf(positionWithStep10)));
                    }
                }
                // Renumbering must happen before this step. The new array is built from each
                // object's current text, so it carries the new numbers. Building it first would
                // copy the old positions.
                var sortedArray = new JsonElementGenerator(project)
                        .createArrayOfObjects(sorted.stream().map(PsiElement::getText).collect(Collectors.toList()));
                var replacedArray = widgetsItems.replace(sortedArray);
                // The array is generated from joined text, so reformatting restores the file's
                // layout around the replacement.
                FormattingServiceUtil.formatElement(replacedArray, false);

            });
        });
    }
}
