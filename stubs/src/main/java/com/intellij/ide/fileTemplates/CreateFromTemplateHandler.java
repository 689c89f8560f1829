// Stand-in for IntelliJ IDEA: extension that creates the element for the file templates it handles, written from the plugin's calls.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import java.util.Map;

public interface CreateFromTemplateHandler {
    boolean handlesTemplate(FileTemplate template);

    PsiElement createFromTemplate(Project project, PsiDirectory directory, String fileName, FileTemplate template,
                                  String templateText, Map<String, Object> props) throws IncorrectOperationException;

    boolean canCreate(PsiDirectory[] dirs);

    boolean isNameRequired();

    String getErrorMessage();

    void prepareProperties(Map<String, Object> props);

    default String commandName(FileTemplate template) {
        return "Create File from Template";
    }
}
