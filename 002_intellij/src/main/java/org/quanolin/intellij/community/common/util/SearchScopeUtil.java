/*
 * Builds one search scope that covers a module and each module depending on it, every module taken
 * together with its own dependencies and libraries.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SearchScopeUtil {

	@NotNull
	public static GlobalSearchScope getModuleSearchScopeWithParentsAndChildsAndLibraries(@NotNull Module module, @NotNull Project project) {
		List<Module> parentModules = ModuleManager.getInstance(project).getModuleDependentModules(module);
		// With no dependent modules the reduce is empty, and EMPTY_SCOPE keeps the later union
		// equal to the module's own scope.
		GlobalSearchScope scp = parentModules.stream()
			.map(GlobalSearchScope::moduleWithDependenciesAndLibrariesScope)
			.reduce(GlobalSearchScope::union)
			.orElse(GlobalSearchScope.EMPTY_SCOPE);

		return GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(module).union(scp);
	}
}
