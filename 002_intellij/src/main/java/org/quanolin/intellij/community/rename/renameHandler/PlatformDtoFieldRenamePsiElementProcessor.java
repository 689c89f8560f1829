/*
 * When a field of a class that inherits one of two DataResponseDTO base classes is renamed, also
 * renames the same-named field of its meta class. The meta class is found by adding an underscore
 * to the DTO's qualified name. canProcessElement decides eligibility. prepareRenaming then looks
 * up the meta class in a module-based scope and adds the extra rename to the shared map.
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

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.common.util.SearchScopeUtil;
import org.jetbrains.annotations.NotNull;

public class PlatformDtoFieldRenamePsiElementProcessor extends RenamePsiElementProcessor {
	@Override
	public boolean canProcessElement(@NotNull PsiElement element) {
		String dtoBase1 = Cache.PLATFORM_1 + ".api.data.dto.DataResponseDTO";
		String dtoBase2 = "org.quanolin.api.data.dto.DataResponseDTO";
		// With strict set to false, inheritorOf also accepts fields declared in the base class
		// itself, not just in its subclasses.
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
			// Without a module no scope can be built, so only the DTO field itself is renamed.
			Module module = ModuleUtil.findModuleForPsiElement(element);
			if (module == null) {
				return;
			}
			JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
			GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
			// Example: a DTO named a.b.UserDto leads to a lookup of a.b.UserDto_.
			PsiClass dtoMetaClass = javaPsiFacade.findClass(
					dtoPsiClass.getQualifiedName() + "_",
					scp
			);
			if (dtoMetaClass != null) {
				// Passing true also searches the meta class's superclasses, so an inherited meta
				// field is renamed too.
				PsiField metaDtoField = dtoMetaClass.findFieldByName(psiField.getName(), true);
				if (metaDtoField != null) {
					// The meta field gets exactly the same new name, which keeps it aligned with
					// the DTO field.
					allRenames.put(metaDtoField, newName);
				}
			}
		}
	}

}
