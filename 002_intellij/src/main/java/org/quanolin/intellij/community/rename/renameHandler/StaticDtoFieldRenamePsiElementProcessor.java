/*
 * When a field of a class that inherits one of two DataResponseDTO_ base classes is renamed, also
 * renames the same-named field of the matching DTO class. The DTO class is found by removing a
 * trailing underscore from the class's qualified name. This is the reverse of
 * PlatformDtoFieldRenamePsiElementProcessor. prepareRenaming searches a module-based scope and
 * adds the extra rename to the shared map.
 */
package org.quanolin.intellij.community.rename.renameHandler;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.common.util.SearchScopeUtil;
import org.jetbrains.annotations.NotNull;

public class StaticDtoFieldRenamePsiElementProcessor extends RenamePsiElementProcessor {
	@Override
	public boolean canProcessElement(@NotNull PsiElement element) {
		String dtoBase1 = Cache.PLATFORM_1 + ".api.data.dto.DataResponseDTO_";
		String dtoBase2 = "org.quanolin.api.data.dto.DataResponseDTO_";
		// With strict set to false, inheritorOf also accepts fields declared in the base class
		// itself.
		return PsiJavaPatterns.psiField()
				.inClass(PsiJavaPatterns.psiClass().inheritorOf(false, dtoBase1))
				.accepts(element) ||
				PsiJavaPatterns.psiField()
						.inClass(PsiJavaPatterns.psiClass().inheritorOf(false, dtoBase2))
						.accepts(element);
	}

	@Override
	public void prepareRenaming(
			@NotNull PsiElement element,
			@NotNull String newName,
			@NotNull Map<PsiElement, String> allRenames) {
		if (element instanceof PsiField psiField && psiField.getContainingClass() != null) {
			PsiClass dtoPsiClass = psiField.getContainingClass();
			Project project = dtoPsiClass.getProject();
			Module module = ModuleUtil.findModuleForPsiElement(element);
			if (module == null) {
				// Without a module no scope can be built, so only the field itself is renamed.
				return;
			}
			JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
			GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
			PsiClass dtoClass = javaPsiFacade.findClass(
					StringUtils.removeEnd(dtoPsiClass.getQualifiedName(), "_"),
					scp
			);
			if (dtoClass != null) {
				// Passing true also searches the DTO's superclasses, so an inherited field is
				// renamed as well.
				PsiField metaDtoField = dtoClass.findFieldByName(psiField.getName(), true);
				if (metaDtoField != null) {
					allRenames.put(metaDtoField, newName);
				}
			}
		}
	}

}
