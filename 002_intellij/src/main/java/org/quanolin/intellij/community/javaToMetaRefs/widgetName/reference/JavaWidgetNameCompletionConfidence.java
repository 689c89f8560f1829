/*
 * Forces the completion popup to open automatically while typing inside a Java string literal that
 * the shared widget-name pattern accepts. In every other case it defers to the platform's default
 * decision.
 */
package org.quanolin.intellij.community.javaToMetaRefs.widgetName.reference;

import com.intellij.codeInsight.completion.CompletionConfidence;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThreeState;

import org.jetbrains.annotations.NotNull;

public final class JavaWidgetNameCompletionConfidence extends CompletionConfidence {

    @NotNull
    @Override
    public ThreeState shouldSkipAutopopup(
            @NotNull final PsiElement contextElement,
            @NotNull final PsiFile psiFile,
            final int offset) {
        // The pattern is built for literals, so it is tested against the parent of the element at
        // the caret rather than the element itself.
        PsiElement literal = contextElement.getParent();
        if (literal != null && JavaWidgetNameReferenceContributor.Holder.JAVA_WIDGET_NAME_REF_PATTERN.accepts(literal)) {
            return ThreeState.NO;
        }

        return super.shouldSkipAutopopup(contextElement, psiFile, offset);
    }
}
