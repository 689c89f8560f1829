// Stand-in for IntelliJ IDEA: finds members by short name, written from the plugin's calls.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiMethod;

public abstract class PsiShortNamesCache {
    public static PsiShortNamesCache getInstance(Project project) {
        return project.getService(PsiShortNamesCache.class);
    }

    public abstract PsiMethod[] getMethodsByName(String name, GlobalSearchScope scope);
}
