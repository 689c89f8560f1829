// Stand-in for IntelliJ IDEA: collects the problems an inspection registers on one file, written from the plugin's calls.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProblemsHolder {
  private final InspectionManager manager;
  private final PsiFile file;
  private final boolean onTheFly;
  private final List<ProblemDescriptor> problems = new ArrayList<>();

  public ProblemsHolder(@NotNull InspectionManager manager, @NotNull PsiFile file, boolean onTheFly) {
    this.manager = manager;
    this.file = file;
    this.onTheFly = onTheFly;
  }

  /**
   * Stores the descriptor without checking where its element lies, unlike IntelliJ, which rejects
   * and logs a descriptor whose element is outside the holder's file.
   */
  public void registerProblem(@NotNull ProblemDescriptor problemDescriptor) {
    problems.add(problemDescriptor);
  }

  public void registerProblem(@NotNull PsiElement psiElement, @NotNull String descriptionTemplate, LocalQuickFix @Nullable ... fixes) {
    registerProblem(psiElement, descriptionTemplate, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fixes);
  }

  public void registerProblem(@NotNull PsiElement psiElement, @NotNull String descriptionTemplate,
                              @NotNull ProblemHighlightType highlightType, LocalQuickFix @Nullable ... fixes) {
    registerProblem(manager.createProblemDescriptor(psiElement, (TextRange) null, descriptionTemplate, highlightType, onTheFly, fixes));
  }

  public void registerProblem(@NotNull PsiElement psiElement, @Nullable TextRange rangeInElement,
                              @NotNull String descriptionTemplate, LocalQuickFix @Nullable ... fixes) {
    registerProblem(manager.createProblemDescriptor(psiElement, rangeInElement, descriptionTemplate,
        ProblemHighlightType.GENERIC_ERROR_OR_WARNING, onTheFly, fixes));
  }

  public @NotNull List<ProblemDescriptor> getResults() {
    return Collections.unmodifiableList(problems);
  }

  public ProblemDescriptor @NotNull [] getResultsArray() {
    return problems.toArray(ProblemDescriptor.EMPTY_ARRAY);
  }

  public int getResultCount() {
    return problems.size();
  }

  public boolean hasResults() {
    return !problems.isEmpty();
  }

  public @NotNull InspectionManager getManager() {
    return manager;
  }

  public @NotNull PsiFile getFile() {
    return file;
  }

  public @NotNull Project getProject() {
    return manager.getProject();
  }

  public boolean isOnTheFly() {
    return onTheFly;
  }
}
