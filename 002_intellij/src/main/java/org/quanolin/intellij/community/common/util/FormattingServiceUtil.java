package org.quanolin.intellij.community.common.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleManager;

import org.jetbrains.annotations.NotNull;

public class FormattingServiceUtil {

    private FormattingServiceUtil() {
    }

    /**
     * Reformats the element with the project's code style and returns the element that ends up in
     * the tree. With canChangeWhiteSpacesOnly only whitespace is touched. Must run inside a write
     * action.
     */
    public static PsiElement formatElement(@NotNull PsiElement element, boolean canChangeWhiteSpacesOnly) {
        return CodeStyleManager.getInstance(element.getProject()).reformat(element, canChangeWhiteSpacesOnly);
    }
}
