/*
 * Forces the completion popup to open by itself while typing inside a @SearchParameter name
 * literal. The leaf under the caret lies inside the literal, so its parent is matched against the
 * shared pattern. Any other place falls back to the default decision.
 */
package org.quanolin.intellij.community.java.searchParameter.reference;

import com.intellij.codeInsight.completion.CompletionConfidence;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThreeState;

import org.jetbrains.annotations.NotNull;

public final class SearchParameterAnnotationReferenceCompletionConfidence extends CompletionConfidence {

    @Override
    public @NotNull ThreeState shouldSkipAutopopup(@NotNull PsiElement contextElement, @NotNull PsiFile psiFile, int offset) {
        PsiElement literal = contextElement.getParent();
        if (literal != null && SearchParameterAnnotationReferenceContributor.Holder.DTO_SEARCH_PARAM_NAME_ATTR_PATTERN.accepts(literal)) {
            return ThreeState.NO;
        }
        return super.shouldSkipAutopopup(contextElement, psiFile, offset);
    }
}
