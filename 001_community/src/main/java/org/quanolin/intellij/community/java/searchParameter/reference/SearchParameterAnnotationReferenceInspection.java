/*
 * Highlights each segment of a @SearchParameter name literal that the reference provider marks as
 * not a valid path part. It attaches a quick fix that clears the literal and opens completion. The
 * entity class is looked up through the provider, with an @entity: comment near the literal as a
 * fallback. The result only decides how severe the problem is. The Fix record separately inserts
 * an //@entity: placeholder comment before the first child of a given element.
 */
package org.quanolin.intellij.community.java.searchParameter.reference;

import com.intellij.codeInspection.AbstractBaseJavaLocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiLiteralExpression;

import java.util.Arrays;
import java.util.List;

import org.quanolin.intellij.community.common.util.PsiCommentUtil;
import org.quanolin.intellij.community.common.util.QuickFixUtils;
import org.quanolin.intellij.community.java.searchParameter.reference.commentEntityName.FullyNameInCommentInspection;
import org.jetbrains.annotations.NotNull;

public class SearchParameterAnnotationReferenceInspection extends AbstractBaseJavaLocalInspectionTool {

    @Override
    public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {

        return new JavaElementVisitor() {

            @Override
            public void visitLiteralExpression(@NotNull PsiLiteralExpression element) {
                super.visitLiteralExpression(element);
                if (!SearchParameterAnnotationReferenceContributor.Holder.DTO_SEARCH_PARAM_NAME_ATTR_PATTERN.accepts(element)) {
                    return;
                }

                // An element outside any module is not checked and gets no problems.
                com.intellij.openapi.module.Module module = ModuleUtilCore.findModuleForPsiElement(element);
                if (module == null) {
                    return;
                }

                // Both comment prefixes are accepted, and the fallback runs only when the provider
                // found no entity.
                PsiClass entityClass = SearchParameterAnnotationReferenceProvider.getEntityClass(element, module);
                // fall back to the entity named in an @entity: comment
                if (entityClass == null && PsiCommentUtil.containCommitWithPrefixes(element, List.of("@entity:", "//@entity:"))) {
                    String fullyNameFromComment = PsiCommentUtil.getCommentWithPrefixesAndFullyName(element, List.of("@entity:", "//@entity:"));
                    entityClass = FullyNameInCommentInspection.getClassByName(element.getProject(), fullyNameFromComment);
                }

                // Copied into an effectively final local so the lambda below can read it.
                PsiClass finalEntityClass = entityClass;

                // Each reference the provider marks as an invalid path part gets its own problem,
                // highlighted only over that reference's range within the literal.
                Arrays.stream(element.getReferences())
                        .filter(e -> e instanceof SearchParameterAnnotationReferenceProvider.ReferenceLinkFromSearchParameter ref && !ref.isCorrectPathPart())
                        .forEach(ref -> {
                            ProblemHighlightType errorType;

                            // With no entity known, bad segments are shown faded as
                            // LIKE_UNUSED_SYMBOL instead of as errors. The references themselves
                            // come from the provider, so a class found through the comment changes
                            // only this severity.
                            if (finalEntityClass == null) {
                                errorType = ProblemHighlightType.LIKE_UNUSED_SYMBOL;
                            } else {
                                errorType = ProblemHighlightType.ERROR;
                            }
                            holder.registerProblem(
                                    holder.getManager()
                                            .createProblemDescriptor(
                                                    element,
                                                    ref.getRangeInElement(),
                                                    "Incorrect value. Use autocomplete to provide correct one",
                                                    errorType,
                                                    true,
                                                    new QuickFixUtils.ClearJavaPsiLiteralValueAndCallAutocompletionFix(
                                                            "Select value with autocompletion", element
                                                    ))
                            );
                        });
            }
        };

    }

    /**
     * Adds a placeholder comment naming the entity; it is not offered in batch mode.
     */
    public record Fix(PsiElement className) implements LocalQuickFix {

        @Override
        public boolean availableInBatchMode() {
            return false;
        }

        @Override
        public @NotNull String getName() {
            return "Add fully qualified path to entity";
        }

        @Override
        public @NotNull
        @IntentionFamilyName String getFamilyName() {
            return "Add fully qualified path to entity";
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            PsiElementFactory factory = PsiElementFactory.getInstance(className.getProject());
            // Builds the placeholder comment in the context of className and inserts it before the
            // first child. This requires className to have at least one child, because
            // getChildren()[0] fails on an empty array.
            PsiElement newElement = factory.createCommentFromText("//@entity:fully qualified path to entity", className);
            className.addBefore(newElement, className.getChildren()[0]);
        }
    }

}
