// Stand-in for IntelliJ IDEA: a local inspection over Java files with per-class/method/field checks, written from the plugin's calls.
package com.intellij.codeInspection;

import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractBaseJavaLocalInspectionTool extends LocalInspectionTool {

  public ProblemDescriptor @Nullable [] checkMethod(@NotNull PsiMethod method, @NotNull InspectionManager manager, boolean isOnTheFly) {
    return null;
  }

  public ProblemDescriptor @Nullable [] checkClass(@NotNull PsiClass aClass, @NotNull InspectionManager manager, boolean isOnTheFly) {
    return null;
  }

  public ProblemDescriptor @Nullable [] checkField(@NotNull PsiField field, @NotNull InspectionManager manager, boolean isOnTheFly) {
    return null;
  }

  /** By default the visitor reports what the check methods find on the file, classes, methods and fields. */
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new JavaElementVisitor() {
      @Override
      public void visitFile(@NotNull PsiFile file) {
        add(holder, checkFile(file, holder.getManager(), isOnTheFly));
      }

      @Override
      public void visitClass(@NotNull PsiClass aClass) {
        add(holder, checkClass(aClass, holder.getManager(), isOnTheFly));
      }

      @Override
      public void visitMethod(@NotNull PsiMethod method) {
        add(holder, checkMethod(method, holder.getManager(), isOnTheFly));
      }

      @Override
      public void visitField(@NotNull PsiField field) {
        add(holder, checkField(field, holder.getManager(), isOnTheFly));
      }
    };
  }

  private static void add(ProblemsHolder holder, ProblemDescriptor[] found) {
    if (found != null) {
      for (ProblemDescriptor descriptor : found) {
        if (descriptor != null) {
          holder.registerProblem(descriptor);
        }
      }
    }
  }
}
