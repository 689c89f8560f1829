/*
 * Turns a dot-separated string literal inside a DTO class into a chain of references over the
 * fields of the entity that the DTO maps to, one reference per segment. getReferencesByElement
 * passes the literal's string value to refs, which walks the segments while carrying the class
 * reached so far. At each step it builds completion variants from that class, resolves the segment
 * to a field and works out the class for the next step. getTextRangeDotAware places each reference
 * over its own segment, and the nested reference class reports whether a segment is a valid path
 * part or ending.
 */
package org.quanolin.intellij.community.java.searchParameter.reference;

import com.intellij.codeInsight.completion.JavaLookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInspection.reference.PsiMemberReference;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.common.util.JavaFacade;
import org.quanolin.intellij.community.common.util.ResponseServiceUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchParameterAnnotationReferenceProvider extends PsiReferenceProvider {
	/**
	 * Uses the same lookup as refs: the nearest enclosing class of the literal, mapped through
	 * ResponseServiceUtils to its entity. Returns null when either step finds nothing.
	 */
	@Nullable
	public static PsiClass getEntityClass(PsiLiteralExpression dtoPsiField, Module module) {
		var dtoPsiClass = PsiTreeUtil.getParentOfType(dtoPsiField, PsiClass.class, false);
		if (dtoPsiClass == null) {
			return null;
		}
		return ResponseServiceUtils.getEntityByDto(dtoPsiClass, module).orElse(null);
	}

	@Override
	public PsiReference[] getReferencesByElement(@NotNull PsiElement psiElement, @NotNull ProcessingContext processingContext) {
		// Non-literal elements, literals outside a module and literals whose value is not a String
		// all yield no references.
		if (psiElement instanceof PsiLiteralExpression) {
			var psiLiteralExpression = (PsiLiteralExpression) psiElement;
			var module = ModuleUtilCore.findModuleForPsiElement(psiElement);
			if (module == null) {
				return PsiReference.EMPTY_ARRAY;
			}
			List<PsiReference> refs = new ArrayList<>();
			if (psiLiteralExpression.getValue() instanceof String) {
				refs = refs(psiLiteralExpression, (String) psiLiteralExpression.getValue(), module);
			}
			return refs.isEmpty() ? PsiReference.EMPTY_ARRAY : ContainerUtil.toArray(refs, PsiReference[]::new);
		}
		return PsiReference.EMPTY_ARRAY;
	}

	@NotNull
	private List<PsiReference> refs(@NotNull PsiLiteralExpression dtoPsiField, @NotNull String value, @NotNull Module module) {
		List<PsiReference> refs = new ArrayList<>();
		// The -1 limit keeps trailing empty segments, so "owner." gives ["owner", ""] and the
		// empty segment after the dot still gets a reference whose variants can complete it. An
		// empty string gives one empty segment.
		String[] fields = value.split("\\.", -1);
		var dtoPsiClass = PsiTreeUtil.getParentOfType(dtoPsiField, PsiClass.class, false);
		if (dtoPsiClass == null) {
			return refs;
		}
		var entityDtoAnnotations = ResponseServiceUtils.getEntityByDto(dtoPsiClass, module);
		var entityClass = entityDtoAnnotations.orElse(null);
		// Class against which the current segment is resolved. It becomes null once a segment
		// fails to resolve or lands on a non-entity type, and from then on later segments get no
		// variants and no target.
		var pos_i_entityField_class = entityClass;
		for (int i = 0; i < fields.length; i++) {
			List<LookupElement> lookupElements = getLookupElements(module, pos_i_entityField_class);
			var pos_i_currentValue = fields[i];
			var pos_i_entityField = Optional.ofNullable(pos_i_entityField_class).map(e -> e.findFieldByName(pos_i_currentValue, true)).orElse(null);
			// For a collection of entities or embeddables, the next segment is looked up in the
			// element type, taken as the last generic argument. Otherwise the field's own type is
			// carried forward only when it is an entity.
			if (JavaFacade.isFieldCollectionWithGenericEntityOrEmbeddable(pos_i_entityField, module)) {
				pos_i_entityField_class = JavaFacade.getClassFromGenericLast(pos_i_entityField).orElse(null);
			} else {
				var clz = JavaFacade.getClassByField(pos_i_entityField);
				pos_i_entityField_class = JavaFacade.isEntity(clz, module) ? clz : null;
			}
			// The last argument marks fields annotated with ElementCollection from the project's
			// persistence package, which the reference accepts at any position in the path.
			refs.add(new ReferenceLinkFromSearchParameter(dtoPsiField, getTextRangeDotAware(i, fields), pos_i_entityField, lookupElements,
					pos_i_entityField_class,
					pos_i_entityField == null
							? false
							: pos_i_entityField.getAnnotation(Cache.getPersistenceVersionWithoutDot(module.getProject(), module) + ".ElementCollection") != null
			));
		}
		return refs;
	}

	@NotNull
	private TextRange getTextRangeDotAware(int i, @NotNull String[] fields) {
		int end = 0;
		for (int j = 0; j <= i; j++) {
			end += (j == 0 ? 0 : 1) + fields[j].length();
		}
		return new TextRange(end - fields[i].length() + 1, end + 1);
	}

	@NotNull
	private List<LookupElement> getLookupElements(@NotNull Module module, @Nullable PsiClass entityClass) {
		if (entityClass != null && JavaFacade.isEntity(entityClass, module)) {
			return getListCheckedToTransient(entityClass, module);
		}
		return new ArrayList<>();
	}

	@NotNull
	private List<LookupElement> getListCheckedToTransient(@Nullable PsiClass psiClass, @NotNull Module module) {
		if (psiClass == null) {
			return Collections.emptyList();
		}
		List<LookupElement> resultFieldsName = new ArrayList<>();
		PsiField[] psiFields = psiClass.getAllFields();
		for (PsiField field : psiFields) {
			if (!field.hasAnnotation(Cache.getPersistenceVersionWithoutDot(module.getProject(), module) + ".Transient")
					&& !field.hasModifierProperty("static")) {
				resultFieldsName.add(JavaLookupElementBuilder.forField(field));
			}
		}
		return resultFieldsName;
	}

	/**
	 * Reference for one path segment. It holds the resolved field, the segment's completion
	 * variants, the class the next segment resolves against and the ElementCollection flag, all
	 * fixed at construction.
	 */
	public static class ReferenceLinkFromSearchParameter extends PsiReferenceBase<PsiLiteralExpression> implements PsiMemberReference {
		final PsiElement resolve;
		final List variants;
		final PsiClass pos_i_entityField_class;
		final boolean isFieldHasCollectionAnnotation;

		public ReferenceLinkFromSearchParameter(@NotNull PsiLiteralExpression element, @NotNull TextRange rangeInElement, @Nullable PsiElement resolve, @NotNull List variants, PsiClass pos_i_entityField_class, boolean isFieldHasCollectionAnnotation) {
			super(element, rangeInElement, false);
			this.resolve = resolve;
			this.variants = variants;
			this.pos_i_entityField_class = pos_i_entityField_class;
			this.isFieldHasCollectionAnnotation = isFieldHasCollectionAnnotation;
		}

		@Override
		public boolean isCorrectPathPart() {
			if (isFieldHasCollectionAnnotation) {
				return true;
			}
			return resolve != null;
		}

		@Override
		public boolean isCorrectEnding() {
			if (isFieldHasCollectionAnnotation) {
				return true;
			}
			return resolve != null && pos_i_entityField_class == null;
		}

		@Override
		public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
			return element;
		}

		@Nullable
		@Override
		public PsiElement resolve() {
			return resolve;
		}

		@Override
		public Object @NotNull [] getVariants() {
			return variants.toArray();
		}
	}

}
