/*
 * Injects the plugin's simple language into string literals passed as constructor arguments to
 * ActionType enum constants. The check walks upward from the literal to its argument list, then to
 * the enum constant, and accepts only an ActionType type in one of two platform packages. The
 * injection covers the whole literal with no prefix or suffix.
 */
package org.quanolin.intellij.community.injection;

import com.intellij.lang.injection.general.Injection;
import com.intellij.lang.injection.general.LanguageInjectionContributor;
import com.intellij.lang.injection.general.SimpleInjection;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiType;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.language.SimpleLanguage;
import org.jetbrains.annotations.NotNull;

final public class SimpleLangToPlatformActionEnumInjector implements LanguageInjectionContributor {
	/**
	 * This suffix is appended to both the Cache.PLATFORM_1 prefix and the "org.quanolin" prefix,
	 * so both package roots are checked against the same type path.
	 */
	public static final String ACTION_TYPE_ENUM_FQN_WITHOUT_PLATFROM_PREFIX = ".core.dto.rowmeta.ActionType";

	/**
	 * Matches a string literal that is an argument of an enum constant. The constant's type must
	 * be named ActionType and be in either the Cache.PLATFORM_1 package or the org.quanolin package.
	 */
	public static boolean isActionEnum(PsiElement context) {
		if (!(context instanceof PsiLiteralExpression psiLiteralExpression)) {
			return false;
		} else if (
				!(psiLiteralExpression.getParent()
						instanceof PsiExpressionList psiExpressionList)
		) {
			return false;
		} else if (
				!(psiExpressionList.getParent()
						instanceof PsiEnumConstant psiEnumConstant)
		) {
			return false;
		} else {
			PsiType type = psiEnumConstant.getType();
			// Comparing the simple class name first rejects most enum constants before the
			// canonical text is built.
			if (type instanceof PsiClassType psiClassType && "ActionType".equals(psiClassType.getClassName())) {
				// Passing false leaves type annotations out of the canonical text, so an annotated
				// type still compares equal to the plain qualified name.
				String canonicalText = psiClassType.getCanonicalText(false);
				return (Cache.PLATFORM_1 + ACTION_TYPE_ENUM_FQN_WITHOUT_PLATFROM_PREFIX).equals(canonicalText)
						|| ("org.quanolin" + ACTION_TYPE_ENUM_FQN_WITHOUT_PLATFROM_PREFIX).equals(canonicalText);
			} else {
				return false;
			}
		}
	}

	@Override
	public Injection getInjection(@NotNull PsiElement context) {
		if (isActionEnum(context)) {
			// The empty prefix and suffix make the literal's content itself the injected text; no
			// support id is given.
			return new SimpleInjection(SimpleLanguage.INSTANCE, "", "", null);
		}
		return null;
	}
}
