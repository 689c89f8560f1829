/*
 * Injects SimpleLanguage into string literals passed as arguments to constants of the platform's
 * ActionType enum, so each constant's literal becomes a named SimpleLanguage element. isActionEnum
 * performs the check, and getInjection wraps a match with an empty prefix and suffix.
 */
package org.quanolin.intellij.community.injection;

import com.intellij.lang.injection.general.Injection;
import com.intellij.lang.injection.general.LanguageInjectionContributor;
import com.intellij.lang.injection.general.SimpleInjection;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiType;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.language.SimpleLanguage;
import org.jetbrains.annotations.NotNull;

public final class SimpleLangToPlatformActionEnumInjector implements LanguageInjectionContributor { // NOPMD
    public static final String ACTION_TYPE_ENUM_FQN_WITHOUT_PLATFROM_PREFIX = ".core.dto.rowmeta.ActionType";
    private static final Logger LOG = Logger.getInstance(SimpleLangToPlatformActionEnumInjector.class);

    public static boolean isActionEnum(final PsiElement context) { // NOPMD
        // The literal must be a direct argument of an enum constant, as in SAVE("save"). A literal
        // nested deeper inside an argument expression does not match.
        if (context instanceof final PsiLiteralExpression psiLiteralExpression
            && psiLiteralExpression.getParent() instanceof final PsiExpressionList psiExpressionList
            && psiExpressionList.getParent() instanceof final PsiEnumConstant psiEnumConstant
        ) {

            final PsiType type = psiEnumConstant.getType();
            // The cheap short-name test runs first. The canonical text must then be either
            // Cache.PLATFORM_1 or "org.quanolin" followed by ".core.dto.rowmeta.ActionType"; an
            // unrelated enum that is also named ActionType fails here.
            if (type instanceof final PsiClassType psiClassType
                && "ActionType".equals(psiClassType.getClassName())) {
                final String canonicalText = psiClassType.getCanonicalText(false);
                return canonicalText.equals(Cache.PLATFORM_1 + ACTION_TYPE_ENUM_FQN_WITHOUT_PLATFROM_PREFIX) || canonicalText.equals("org.quanolin" + ACTION_TYPE_ENUM_FQN_WITHOUT_PLATFROM_PREFIX);
            }
        }
        return false;
    }

    public Injection getInjection(@NotNull final PsiElement context) { // NOPMD
        if (isActionEnum(context)) {
            return new SimpleInjection(SimpleLanguage.INSTANCE, "", "", null);
        }
        return null;
    }
}
