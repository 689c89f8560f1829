// Stand-in for IntelliJ IDEA: creates problem descriptors for inspections, written from the plugin's calls.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The implementation is {@code standin.ide.ext.InspectionManagerImpl}, a project service. */
public abstract class InspectionManager {

  public static InspectionManager getInstance(@NotNull Project project) {
    return project.getService(InspectionManager.class);
  }

  public abstract @NotNull Project getProject();

  public abstract @NotNull ProblemDescriptor createProblemDescriptor(@NotNull PsiElement startElement,
                                                                     @NotNull PsiElement endElement,
                                                                     @NotNull String descriptionTemplate,
                                                                     @NotNull ProblemHighlightType highlightType,
                                                                     boolean onTheFly,
                                                                     LocalQuickFix @Nullable ... fixes);

  public abstract @NotNull ProblemDescriptor createProblemDescriptor(@NotNull PsiElement psiElement,
                                                                     @Nullable TextRange rangeInElement,
                                                                     @NotNull String descriptionTemplate,
                                                                     @NotNull ProblemHighlightType highlightType,
                                                                     boolean onTheFly,
                                                                     LocalQuickFix @Nullable ... fixes);

  /**
   * The platform declares this overload abstract, but here it has a body: it passes a null range
   * (the whole element) to the range overload, and a null fix becomes an empty fix array.
   */
  public @NotNull ProblemDescriptor createProblemDescriptor(@NotNull PsiElement psiElement,
                                                            @NotNull String descriptionTemplate,
                                                            @Nullable LocalQuickFix fix,
                                                            @NotNull ProblemHighlightType highlightType,
                                                            boolean onTheFly) {
    return createProblemDescriptor(psiElement, (TextRange) null, descriptionTemplate, highlightType, onTheFly,
        fix == null ? LocalQuickFix.EMPTY_ARRAY : new LocalQuickFix[]{fix});
  }
}
