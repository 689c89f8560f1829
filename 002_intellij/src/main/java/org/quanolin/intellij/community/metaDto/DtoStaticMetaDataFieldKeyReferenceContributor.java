/*
 * Links string literals passed to a DtoField constructor to fields of a DTO class by registering
 * DtoStaticMetaDataFieldKeyReferenceProvider for them. The pattern accepts a literal only when its
 * parent is an argument list whose own parent is a new-expression naming one of two qualified
 * DtoField class names. Registration passes that pattern and the provider with priority 100.
 */
package org.quanolin.intellij.community.metaDto;

import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.filters.ElementFilter;
import com.intellij.psi.filters.position.FilterPattern;

import java.util.List;

import org.quanolin.intellij.community.common.Cache;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DtoStaticMetaDataFieldKeyReferenceContributor extends PsiReferenceContributor {

	/**
	 * The pattern is built once, when Holder is first touched, instead of on every registration.
	 */
	public static class Holder{
		public static final ElementPattern<PsiElement> DTO_META_FIELD_PATTERN = pattern();
	}

	public static PsiElementPattern.Capture<PsiElement> pattern() {
		//noinspection unchecked
		return PlatformPatterns.psiElement(PsiElement.class)
				.and(new FilterPattern(new ElementFilter() {
					@Override public boolean isAcceptable(Object element, @Nullable PsiElement context) {
						// The class reference and its qualified name are both checked for null
						// before the name lookup; a literal anywhere else, such as in a plain
						// method call, is rejected.
						if (element instanceof PsiLiteralExpression castedElement
								&& castedElement.getParent() instanceof PsiExpressionList parent
								&& parent.getParent() instanceof PsiNewExpression grandParent
								&& (grandParent.getClassReference() != null && grandParent.getClassReference().getQualifiedName() != null
								&& List.of(Cache.PLATFORM_1 + ".constgen.DtoField", "org.quanolin.constgen.DtoField")
								.contains(grandParent.getClassReference().getQualifiedName()))) {
							return true;
						}
						return false;
					}

					// Accepting every hint class leaves all filtering to isAcceptable.
					@Override public boolean isClassAcceptable(Class hintClass) {
						return true;
					}
				}));
	}

	@Override
	public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
		registrar.registerReferenceProvider(Holder.DTO_META_FIELD_PATTERN, new DtoStaticMetaDataFieldKeyReferenceProvider(), 100.0);
	}
}
