/*
 * Runs the checks on classes annotated with lombok's RequiredArgsConstructor. A version-aware
 * response service is checked for the meta field. An any-source service is checked for both the
 * meta and the dao field, so it can get two problems. Classes that belong to no module are
 * skipped, because the scope search and the fix both need one.
 */
package org.quanolin.intellij.community.java.requiredArgsConstructor;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementVisitor;

import org.quanolin.intellij.community.common.util.ResponseServiceUtils;
import org.jetbrains.annotations.NotNull;

public class RequiredArgsConstructorFieldsExistsInspectionImpl extends RequiredArgsConstructorFieldsExistsInspectionAbstract {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new JavaElementVisitor() {
      @Override
      public void visitClass(@NotNull PsiClass aClass) {
        if (RequiredArgsConstructorFieldsExistsConfig.HAS_REQUIRED_ARGS_ANNOTATION.accepts(aClass)) {
          // The else-if means a class matching the version-aware pattern never gets the any-source
          // checks as well.
          if (ResponseServiceUtils.VERSION_AWARE_RESPONSE_SERVICE_PATTERN.accepts(aClass)) {
            final var module = ModuleUtilCore.findModuleForPsiElement(aClass);
            if (module == null) {
              return;
            }
            getProblemIfExists(ReplaceCandidates.META, aClass, holder, module).ifPresent(holder::registerProblem);
          }
          else if (ResponseServiceUtils.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE_PATTERN.accepts(aClass)) {
            final var module = ModuleUtilCore.findModuleForPsiElement(aClass);
            if (module == null) {
              return;
            }
            // Each check registers its own problem independently, so a class missing both fields
            // shows two errors and two fixes.
            getProblemIfExists(ReplaceCandidates.ANY_SOURCE_META, aClass, holder, module).ifPresent(holder::registerProblem);

            getProblemIfExists(ReplaceCandidates.ANY_SOURCE_DAO, aClass, holder, module).ifPresent(holder::registerProblem);
          }
        }
      }


    };
  }
}
