/*
 * Mutable holder pairing an enum constant's text with an optional existing PsiEnumConstant kept in
 * after; the accessors only store and return values, and the text setter performs no null check.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.psi.PsiEnumConstant;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumConstant {

    @NotNull
    private String text;

    @Nullable
    private PsiEnumConstant after;

    public PsiEnumConstant getAfter() {
        return after;
    }

    public void setAfter(PsiEnumConstant after) {
        this.after = after;
    }

    public String getText() {
        return text;
    }

    public void setText(@NotNull String text) {
        this.text = text;
    }
}
