// Stand-in for IntelliJ IDEA: an inspection run over one file at a time, written from the plugin's calls.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Run it with {@code standin.ide.ext.InspectionRunner}. */
public abstract class LocalInspectionTool extends InspectionProfileEntry {

  /** By default the visitor reports what {@link #checkFile} finds when it visits the file. */
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PsiElementVisitor() {
      @Override
      public void visitFile(@NotNull PsiFile file) {
        ProblemDescriptor[] found = checkFile(file, holder.getManager(), isOnTheFly);
        if (found != null) {
          for (ProblemDescriptor descriptor : found) {
            if (descriptor != null) {
              holder.registerProblem(descriptor);
            }
          }
        }
      }
    };
  }

  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly,
                                                 @NotNull LocalInspectionToolSession session) {
    return buildVisitor(holder, isOnTheFly);
  }

  public ProblemDescriptor @Nullable [] checkFile(@NotNull PsiFile file, @NotNull InspectionManager manager, boolean isOnTheFly) {
    return null;
  }

  public void inspectionStarted(@NotNull LocalInspectionToolSession session, boolean isOnTheFly) {
  }

  public void inspectionFinished(@NotNull LocalInspectionToolSession session, @NotNull ProblemsHolder problemsHolder) {
  }

  public boolean runForWholeFile() {
    return false;
  }
}
