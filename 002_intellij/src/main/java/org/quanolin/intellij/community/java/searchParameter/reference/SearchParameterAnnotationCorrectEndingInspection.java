/*
 * Reports a @SearchParameter name literal whose dotted path is valid part by part but has no
 * reference marked as a correct ending, and offers a fix that appends a dot and reopens
 * autocompletion. The visitor only reads flags set on the references from
 * SearchParameterAnnotationReferenceProvider and resolves nothing itself. The Fix record holds the
 * new text, caret offset and file captured at visit time, and passes them to QuickFixUtils when
 * applied.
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
    public @NotNull
    PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new JavaElementVisitor() {

            @Override
            public void visitLiteralExpression(@NotNull PsiLiteralExpression element) {
                super.visitLiteralExpression(element);
                if (!SearchParameterAnnotationReferenceContributor.Holder.DTO_SEARCH_PARAM_NAME_ATTR_PATTERN.accepts(element)) {
                    return;
                }

                // Drops every quote character, so the literal "a.b" gives a.b. An empty literal
                // gives an empty string and is not reported.
                String value = element.getText().replace("\"", "");
                if (value.isEmpty()) {
                    return;
                }
                Optional<PsiReference> hasCorrectEnding = Stream.of(element.getReferences())
                        .filter(e -> e instanceof SearchParameterAnnotationReferenceProvider.ReferenceLinkFromSearchParameter ref && ref.isCorrectEnding())
                        .findFirst();
                // On a literal with no references at all, allMatch is true and findFirst is empty,
                // so the literal is reported. When any part fails isCorrectPathPart, this is false
                // and SearchParameterAnnotationReferenceInspection reports that part instead.
                boolean hasCorrectPath = Stream.of(element.getReferences()).allMatch(e -> e instanceof SearchParameterAnnotationReferenceProvider.ReferenceLinkFromSearchParameter ref && ref.isCorrectPathPart());
                if (hasCorrectPath && hasCorrectEnding.isEmpty()
                ) {
                    // The range skips the opening quote: for "a.b" it runs from 1 to 4 and covers
                    // a.b. The caret offset is the old literal's end offset, so after "a.b"
                    // becomes "a.b." it sits after the new dot, before the closing quote.
                    holder.registerProblem(holder.getManager().createProblemDescriptor(
                            element,
                            new TextRange(1, value.length() + 1),
                            "Incorrect path end - it should be Hibernate Basic Type (e.g. field with explicit or implicit @Column). Use autocomplete to provide correct one",
                            ProblemHighlightType.ERROR,
                            true,
                            new Fix(
                                    "Select value with autocompletion",
                                    "\"" + value + ".\"",
                                    element.getTextRange().getEndOffset(),
                                    element.getContainingFile())));

                }
            }
        };
    }

    public record Fix(
            String msg,
            String newValue,
            int offSetForCaret,
            PsiFile file
    ) implements LocalQuickFix {

        @Override
        public boolean availableInBatchMode() {
            // Returns false, which keeps this fix out of batch runs.
            return false;
        }

        @Override
        public @NotNull
        String getName() {
            return msg;
        }

        @Override
        public @IntentionFamilyName
        @NotNull
        String getFamilyName() {
            return msg;
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            QuickFixUtils.changeJavaLiteralValueAndInvokeAutoCompleteIfPossible(
                    project,
                    descriptor.getPsiElement(),
                    newValue,
                    offSetForCaret,
                    file
            );
        }

    }
}
