/*
 * Turns a string literal in a meta class into a reference to the same-named field of its DTO
 * class. The meta class is the first top-level class of the literal's file, and dropping the last
 * character of its qualified name gives the DTO name. That name is looked up in a module-based
 * search scope. One reference is returned: it spans the literal without quotes, resolves to the
 * matching field or to nothing, and offers every field name of the DTO as a completion variant.
 */
package org.quanolin.intellij.community.metaDto;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.quanolin.intellij.community.common.util.SearchScopeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DtoStaticMetaDataFieldKeyReferenceProvider extends PsiReferenceProvider {
	@Override
	public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element,
			@NotNull ProcessingContext context) {

		if (element instanceof PsiLiteralExpression literal) {
			// Every double quote is removed, so the literal "id" gives the name id.
			String fieldName = literal.getText().replace("\"", "");
			PsiFile containingFile = literal.getContainingFile();
			if (containingFile instanceof PsiJavaFile javaFile) {
				PsiClass[] classes = javaFile.getClasses();
				if (classes.length == 0) {
					return PsiReference.EMPTY_ARRAY;
				}
				// Only the first class in the file is used; later top-level classes are ignored.
				PsiClass fieldClass = classes[0];
				if (fieldClass == null) {
					return PsiReference.EMPTY_ARRAY;
				} else {
					String qualifiedName = fieldClass.getQualifiedName();
					// A one-character name would leave an empty DTO name once its last character
					// is dropped.
					if (qualifiedName == null || qualifiedName.length() < 2) {
						return PsiReference.EMPTY_ARRAY;
					}
					// meta class name is the dto name with a trailing underscore
					String dtoWithoudUnderscorePostfix = qualifiedName.substring(0, qualifiedName.length() - 1);
					// The search scope is built from the module, so an element outside any module
					// gets no reference.
					Module module = ModuleUtil.findModuleForPsiElement(element);
					if (module == null) {
						return PsiReference.EMPTY_ARRAY;
					}
					PsiClass dto = JavaPsiFacade.getInstance(element.getProject()).findClass(
							dtoWithoudUnderscorePostfix,
							SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject())
					);
					if (dto == null) {
						return PsiReference.EMPTY_ARRAY;
					}
					// getFields lists only fields declared in the DTO itself, so inherited fields
					// are not offered.
					var variants = Arrays.stream(dto.getFields()).map(PsiField::getName).toList();

					// This may be null when no field has that name, and the reference is still
					// returned so its completion variants stay available.
					PsiField reference = dto.findFieldByName(fieldName, false);
					List<PsiReference> refs = new ArrayList<>();
					// The range skips both quotes: a literal "id" spans 4 characters, giving the
					// range 1 to 3, which covers id.
					refs.add(new ReferenceLink(element,
							new TextRange(1, element.getTextRange().getEndOffset() - element.getTextRange().getStartOffset() - 1),
							reference,
							variants));
					return ContainerUtil.toArray(refs, PsiReference.ARRAY_FACTORY);
				}
			} else {
				return PsiReference.EMPTY_ARRAY;
			}
		} else {
			return PsiReference.EMPTY_ARRAY;
		}
	}


	/**
	 * Holds a target and variants computed up front; resolve and getVariants return them without
	 * any further lookup.
	 */
	public static class ReferenceLink extends PsiReferenceBase<PsiElement>{

		final PsiElement resolve;
		final List<String> variants;

		public ReferenceLink(@NotNull PsiElement element, @NotNull TextRange rangeInElement,
				@Nullable PsiElement resolve, @NotNull List<String> variants) {
			// false marks the reference as hard rather than soft.
			super(element, rangeInElement, false);
			this.resolve = resolve;
			this.variants = variants;
		}

		@Override
		public @Nullable PsiElement resolve() {
			return resolve;
		}

		@Override
		public Object @NotNull [] getVariants() {
			return variants.toArray();
		}
	}

}
