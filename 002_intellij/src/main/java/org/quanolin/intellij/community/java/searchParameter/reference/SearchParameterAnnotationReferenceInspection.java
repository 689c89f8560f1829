/*
 * Marks as an error each part of a @SearchParameter name literal whose reference reports an
 * incorrect path part, and highlights only that part's range. Each mark carries a fix from
 * QuickFixUtils built with the whole literal. While any part is flagged here,
 * SearchParameterAnnotationCorrectEndingInspection stays silent on the same literal because its
 * all-parts check fails.
 */
package org.quanolin.intellij.community.java.searchParameter.reference;

import com.intellij.codeInspection.AbstractBaseJavaLocalInspectionTool;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiLiteralExpression;

import java.util.Arrays;

import org.quanolin.intellij.community.common.util.QuickFixUtils;
import org.jetbrains.annotations.NotNull;

public class SearchParameterAnnotationReferenceInspection extends AbstractBaseJavaLocalInspectionTool {

    @Override
    public @NotNull
    PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new JavaElementVisitor() {

            @Override
            public void visitLiteralExpression(@NotNull PsiLiteralExpression element) {
                super.visitLiteralExpression(element);
                if (!SearchParameterAnnotationReferenceContributor.Holder.DTO_SEARCH_PARAM_NAME_ATTR_PATTERN.accepts(element)) {
                    return;
                }

                // References of other types are skipped. Each failing reference produces its own
                // problem over its own range, so several bad parts in one literal are marked
                // separately.
                Arrays.stream(element.getReferences())
                        .filter(e -> e instanceof SearchParameterAnnotationReferenceProvider.ReferenceLinkFromSearchParameter ref && !ref.isCorrectPathPart())
                        .forEach(ref -> {
                            holder.registerProblem(holder.getManager().createProblemDescriptor(
                                    element,
                                    ref.getRangeInElement(),
                                    "Incorrect value. Use autocomplete to provide correct one",
                                    ProblemHighlightType.ERROR,
                                    true,
                                    new QuickFixUtils.ClearJavaPsiLiteralValueAndCallAutocompletionFix(
                                            "Select value with autocompletion",
                                            element)));
                        });
            }
        };
    }
}
