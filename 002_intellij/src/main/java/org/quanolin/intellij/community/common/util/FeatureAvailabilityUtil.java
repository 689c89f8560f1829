/*
 * Static checks that decide whether platform features apply to a file's module. Each one resolves
 * the module and treats a non-null lookup result from Cache or FieldMetaBuilderUtil as available.
 * A file outside any module, or a null module, yields false.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.quanolin.intellij.community.common.Cache;

public class FeatureAvailabilityUtil {


    private FeatureAvailabilityUtil() {
    }

    /**
     * True only when the file belongs to a module and Cache finds a platform root package for that
     * module.
     */
    public static boolean isPlatformInScope(PsiFile file) {
        var moduleForPsiElement = ModuleUtilCore.findModuleForPsiElement(file);
        return moduleForPsiElement != null &&
                Cache.getPlatformRootPackageWithoutDotOrElseNull(file.getProject(),
                        moduleForPsiElement) != null;
    }

    public static boolean isLambdaActionBuilderAvailable(PsiFile file) {
        var moduleForPsiElement = ModuleUtilCore.findModuleForPsiElement(file);
        return moduleForPsiElement != null &&
                FieldMetaBuilderUtil.getActionsBuilderActionWithLambda(file.getProject(), moduleForPsiElement) != null;
    }

    public static boolean isLambdaActionBuilderAvailable(Project prj, Module module) {
        return module != null && FieldMetaBuilderUtil.getActionsBuilderActionWithLambda(prj, module) != null;
    }
}
