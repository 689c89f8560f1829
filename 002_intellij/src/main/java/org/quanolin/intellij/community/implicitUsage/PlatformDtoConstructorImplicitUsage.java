/*
 * Tells the IDE that certain constructors count as used even with no visible callers, so
 * unused-code checks do not flag them. A constructor qualifies when its class inherits
 * DataResponseDTO and it takes exactly one parameter whose class inherits BaseEntity. Both base
 * classes are looked up under the module's platform root package. Only isImplicitUsage adds
 * behaviour: the read and write checks always answer false, and the other checks keep the
 * interface defaults.
 */
package org.quanolin.intellij.community.implicitUsage;

import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiUtil;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.common.util.SearchScopeUtil;
import org.jetbrains.annotations.NotNull;

public class PlatformDtoConstructorImplicitUsage implements ImplicitUsageProvider {


  @Override
  public boolean isImplicitUsage(@NotNull PsiElement element) {
    if (element instanceof PsiMethod && ((PsiMethod) element).isConstructor()) {
      PsiMethod method = (PsiMethod) element;
      PsiClass containgClass = method.getContainingClass();
      Project project = element.getProject();
      Module module = ModuleUtil.findModuleForPsiElement(element);
      if (module == null) {
        return false;
      }
      // The search covers the module plus its parent and child modules and libraries, so the base
      // classes are found even when they live outside the module itself.
      GlobalSearchScope scope =
          SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
      PsiClass dataResponseDTO = JavaPsiFacade.getInstance(project).findClass(
          Cache.getPlatformRootPackageWithoutDot(project, module) + ".api.data.dto.DataResponseDTO",
          scope
      );
      // The true flag makes the inheritance check deep, so indirect subclasses count. For example,
      // A extends B extends DataResponseDTO qualifies.
      if (dataResponseDTO == null || containgClass == null || !containgClass.isInheritor(dataResponseDTO, true)) {
        return false;
      }
      PsiParameterList parameterList = method.getParameterList();
      if (parameterList.getParametersCount() != 1) {
        return false;
      }
      PsiParameter param = parameterList.getParameter(0);
      PsiClass entityBaseClass = JavaPsiFacade.getInstance(project).findClass(
          Cache.getPlatformRootPackageWithoutDot(project, module) + ".model.core.entity.BaseEntity",
          scope
      );
      if (entityBaseClass == null || param == null) {
        return false;
      }
      PsiType paramType = param.getType();
      // Only a class type resolves here. A primitive or array parameter gives null, and the answer
      // is then false.
      PsiClass paramtPsiClass = PsiUtil.resolveClassInClassTypeOnly(paramType);
      return paramtPsiClass != null && paramtPsiClass.isInheritor(entityBaseClass, true);
    }
    return false;
  }

  @Override
  public boolean isImplicitRead(@NotNull PsiElement element) {
    return false;
  }

  @Override
  public boolean isImplicitWrite(@NotNull PsiElement element) {
    return false;
  }

  @Override
  public boolean isImplicitlyNotNullInitialized(@NotNull PsiElement element) {
    return ImplicitUsageProvider.super.isImplicitlyNotNullInitialized(element);
  }

  @Override
  public boolean isClassWithCustomizedInitialization(@NotNull PsiElement element) {
    return ImplicitUsageProvider.super.isClassWithCustomizedInitialization(element);
  }
}
