/*
 * Sorts a service class into one of two response-service kinds, with UNKNOWN as the fallback. Each
 * constant carries a plain class-name string. The classification is delegated to
 * ResponseServiceUtils, and the enum-constant entry point first resolves its service class through
 * EnumBcUtil.
 */
package org.quanolin.intellij.community.wigdet.fields;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiEnumConstant;

import org.quanolin.intellij.community.common.util.EnumBcUtil;
import org.quanolin.intellij.community.common.util.ResponseServiceUtils;
import org.jetbrains.annotations.Nullable;

public enum AwareResponseServiceType {
    VERSION_AWARE_RESPONSE_SERVICE("VersionAwareResponseService"),
    ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE("AnySourceVersionAwareResponseService"),
    UNKNOWN("Unknown");

    private final String className;

    AwareResponseServiceType(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    /**
     * The checks run in order and the first match wins, so a class that passes both checks is
     * reported as VERSION_AWARE_RESPONSE_SERVICE. A class that fails both yields UNKNOWN.
     */
    @Nullable
    public static AwareResponseServiceType getServiceTypeFromPsiServiceClass(PsiClass psiServiceClass,
                                                                             Project project,
                                                                             Module module) {
        if (ResponseServiceUtils.isVersionAwareResponseService(psiServiceClass, project, module)) {
            return VERSION_AWARE_RESPONSE_SERVICE;
        } else if (ResponseServiceUtils.isAnySourceVersionAwareResponseService(psiServiceClass, project, module)) {
            return ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE;
        }
        return UNKNOWN;
    }

    /**
     * Finds the service class bound to the enum constant, then classifies it with the same ordered
     * checks, passing project and module through unchanged.
     */
    public static AwareResponseServiceType getServiceTypeFromPsiConstant(PsiEnumConstant psiEnumConstant,
                                                                         Project project,
                                                                         Module module) {
        return getServiceTypeFromPsiServiceClass(
                EnumBcUtil.getBcServiceClass(psiEnumConstant, project, module),
                project,
                module
        );
    }
}
