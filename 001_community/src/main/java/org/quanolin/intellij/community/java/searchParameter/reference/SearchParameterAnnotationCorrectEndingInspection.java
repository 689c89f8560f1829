/*
 * Reports a @SearchParameter name literal that points at a valid path which does not end on a
 * valid final field, and offers a quick fix that starts completion after the path. The visitor
 * only looks at literals accepted by the shared pattern in
 * SearchParameterAnnotationReferenceContributor.Holder. It reads the flags on the
 * ReferenceLinkFromSearchParameter references that the reference provider attached to the literal.
 * The Fix record carries the new text, the caret offset and the file, and QuickFixUtils applies
 * them.
 */
package org.quanolin.intellij.community.java.searchParameter.reference;

import com.intellij.codeInspection.AbstractBaseJavaLocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiReference;

import java.util.Optional;
import java.util.stream.Stream;

import org.quanolin.intellij.community.common.util.QuickFixUtils;
import org.jetbrains.annotations.NotNull;

public class SearchParameterAnnotationCorrectEndingInspection extends AbstractBaseJavaLocalInspectionTool {

    @Override
    public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {

        return new JavaElementVisitor() {

            @Override
            public void visitLiteralExpression(@NotNull PsiLiteralExpression element) {
                super.visitLiteralExpression(element);
                // Uses the same pattern the contributor registered its provider with, so only
                // literals that can carry ReferenceLinkFromSearchParameter references get past
                // this check.
                if (!SearchParameterAnnotationReferenceContributor.Holder.DTO_SEARCH_PARAM_NAME_ATTR_PATTERN.accepts(element)) {
                    return;
                }
                // Removes every double quote, so the literal "a.b" becomes a.b; an empty literal
                // "" becomes empty and is skipped.
                String value = element.getText().replace("\"", "");
                if (value.isEmpty()) {
                    return;
                }
                // Holds the first reference whose segment the provider flags as a correct ending,
                // if there is one.
                Optional<PsiReference> hasCorrectEnding = Stream.of(element.getReferences())
                        .filter(e -> e instanceof SearchParameterAnnotationReferenceProvider.ReferenceLinkFromSearchParameter ref && ref.isCorrectEnding())
                        .findFirst();
                // Calling allMatch on an empty reference array returns true, so a literal with no
                // references also counts as a correct path here.
                boolean hasCorrectPath = Stream.of(element.getReferences())
                        .allMatch(e -> e instanceof SearchParameterAnnotationReferenceProvider.ReferenceLinkFromSearchParameter ref && ref.isCorrectPathPart());

                // Reports only when every segment resolves but none of them is a valid ending; bad
                // segments are left to SearchParameterAnnotationReferenceInspection.
                if (hasCorrectPath && hasCorrectEnding.isEmpty()) {
                    // The range starts at 1 to skip the opening quote. For "a.b", value is a.b
                    // with length 3, so the range 1..4 covers a.b. The fix text is "a.b." with a
                    // trailing dot, and the caret offset is the literal's end offset in the file
                    // as it is now, before the replacement.
                    holder.registerProblem(
                            holder.getManager()
                                    .createProblemDescriptor(
                                            element,
                                            new TextRange(1, value.length() + 1),
                                            "Incorrect path end - it should be Hibernate Basic Type (e.g. field with explicit or implicit @Column). " +
                                                    "Use autocomplete to provide correct one",
                                            ProblemHighlightType.ERROR,
                                            true,
                                            new Fix("Select value with autocompletion", "\"" + value + ".\"",
                                                    element.getTextRange().getEndOffset(), element.getContainingFile())
                                    )
                    );
                }
            }

        };
    }


    /**
     * Uses msg as both the display name and the family name; availableInBatchMode returning false
     * keeps the fix out of batch runs.
     */
    public record Fix(String msg, String newValue, int offSetForCaret, PsiFile file) implements LocalQuickFix {

        @Override
        public boolean availableInBatchMode() {
            return false;
        }

        @Override
        public @NotNull String getName() {
            return msg;
        }

        @Override
        public @NotNull
        @IntentionFamilyName String getFamilyName() {
            return msg;
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            // Hands the replacement literal text, the caret offset and the file to the shared
            // helper, which replaces the literal and then starts completion.
            QuickFixUtils.changeJavaLiteralValueAndInvokeAutoCompleteIfPossible(
                    project, descriptor.getPsiElement(), newValue, offSetForCaret, file
            );
        }
    }
}
