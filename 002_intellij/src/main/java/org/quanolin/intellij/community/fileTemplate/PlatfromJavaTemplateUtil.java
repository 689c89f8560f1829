/*
 * Looks up the platform root package, without a trailing dot, for a module through Cache. It then
 * exposes that package to file templates as the PLATFORM_PACKAGE_NAME property.
 */
package org.quanolin.intellij.community.fileTemplate;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;

import java.util.Properties;

import org.quanolin.intellij.community.common.Cache;
import org.jetbrains.annotations.NotNull;

public class PlatfromJavaTemplateUtil {

  @NotNull
  public static String getPackageName(@NotNull Project project, @NotNull Module module) {
    return Cache.getPlatformRootPackageWithoutDot(project, module);
  }

  public static void setPlatformPackageNameAttribute(@NotNull Properties properties, PsiDirectory directory) {
    // If there is no directory or no owning module, the properties are left unchanged, so
    // templates get no PLATFORM_PACKAGE_NAME value from here.
    if (directory == null) {
      return;
    }
    final Module module = ModuleUtil.findModuleForPsiElement(directory);
    if (module == null) {
      return;
    }
    properties.setProperty("PLATFORM_PACKAGE_NAME",
        Cache.getPlatformRootPackageWithoutDot(directory.getProject(), module)
    );
  }
}
