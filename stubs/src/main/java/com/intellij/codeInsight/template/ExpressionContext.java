// Stand-in for IntelliJ IDEA: the context a live-template expression is evaluated in, written from the plugin's calls.
package com.intellij.codeInsight.template;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface ExpressionContext {
    Project getProject();

    @Nullable Editor getEditor();

    /** Start offset of the segment (variable) being evaluated. */
    int getStartOffset();

    int getTemplateStartOffset();

    int getTemplateEndOffset();

    /** Element just before the template start (or at it when the template starts the file). */
    @Nullable PsiElement getPsiElementAtStartOffset();

    @Nullable Result getVariableValue(String variableName);
}
