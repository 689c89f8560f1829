// Stand-in for IntelliJ IDEA: base of "create from template" actions; startLiveTemplate runs a created file's $VAR$ markers as a live template, written from the plugin's calls.
package com.intellij.ide.fileTemplates.actions;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import standin.ide.services.TemplateServices;
import standin.ide.templates.TemplateExpander;

import java.util.Map;

public abstract class CreateFromTemplateActionBase extends AnAction {

    public static void startLiveTemplate(PsiFile file) {
        startLiveTemplate(file, Map.of());
    }

    /**
     * The file's text becomes a template whose $NAME$ markers are variables (default value: the name); the
     * text is replaced by the expanded template. A file without markers is left alone.
     */
    public static void startLiveTemplate(PsiFile file, Map<String, String> defaultValues) {
        Project project = file.getProject();
        Document document = PsiDocumentManager.getInstance(project).getDocument(file);
        if (document == null) return;
        TemplateImpl template = new TemplateImpl("", document.getText(), "");
        template.setToShortenLongNames(false);
        boolean any = false;
        for (String name : template.getSegmentNames()) {
            if (TemplateImpl.END.equals(name) || TemplateImpl.SELECTION.equals(name)) continue;
            String value = defaultValues.getOrDefault(name, name);
            template.addVariable(name, "", "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"", true);
            any = true;
        }
        if (!any) return;
        TemplateServices.record("opened " + file.getName() + " to fill its live template variables " + template.getSegmentNames());
        com.intellij.openapi.application.ApplicationManager.getApplication().runWriteAction((Runnable) () -> {
            PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
            document.replaceString(0, document.getTextLength(), "");
            PsiDocumentManager.getInstance(project).commitDocument(document);
        });
        TemplateExpander.Expansion e = TemplateExpander.expand(project, document, 0, template, null, null);
        TemplateServices.EXPANSIONS.add(e);
        TemplateServices.record(e.toString());
    }
}
