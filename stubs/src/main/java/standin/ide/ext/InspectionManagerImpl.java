// Stand-in for IntelliJ IDEA: the project's InspectionManager, creating plain problem descriptors.
package standin.ide.ext;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InspectionManagerImpl extends InspectionManager {
  private final Project project;

  public InspectionManagerImpl(@NotNull Project project) {
    this.project = project;
  }

  @Override
  public @NotNull Project getProject() {
    return project;
  }

  @Override
  public @NotNull ProblemDescriptor createProblemDescriptor(@NotNull PsiElement startElement, @NotNull PsiElement endElement,
                                                            @NotNull String descriptionTemplate,
                                                            @NotNull ProblemHighlightType highlightType, boolean onTheFly,
                                                            LocalQuickFix @Nullable ... fixes) {
    return new SimpleProblemDescriptor(startElement, endElement, null, descriptionTemplate, highlightType, onTheFly, fixes);
  }

  @Override
  public @NotNull ProblemDescriptor createProblemDescriptor(@NotNull PsiElement psiElement, @Nullable TextRange rangeInElement,
                                                            @NotNull String descriptionTemplate,
                                                            @NotNull ProblemHighlightType highlightType, boolean onTheFly,
                                                            LocalQuickFix @Nullable ... fixes) {
    return new SimpleProblemDescriptor(psiElement, psiElement, rangeInElement, descriptionTemplate, highlightType, onTheFly, fixes);
  }
}
