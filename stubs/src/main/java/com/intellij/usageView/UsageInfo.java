// Stand-in for IntelliJ IDEA: one usage (a reference or an element) found for a refactoring, written from the plugin's calls.
package com.intellij.usageView;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.Nullable;

public class UsageInfo {
    public static final UsageInfo[] EMPTY_ARRAY = new UsageInfo[0];

    /**
     * A plain reference here, whereas the IDE keeps a smart pointer that can follow the element
     * across reparses.
     */
    private final PsiElement element;
    private final PsiReference reference;

    public UsageInfo(PsiReference reference) {
        this.reference = reference;
        this.element = reference.getElement();
    }

    public UsageInfo(PsiElement element) {
        this.reference = null;
        this.element = element;
    }

    public @Nullable PsiElement getElement() {
        return element != null && element.isValid() ? element : null;
    }

    public @Nullable PsiReference getReference() {
        return reference;
    }

    public @Nullable PsiFile getFile() {
        PsiElement e = getElement();
        return e == null ? null : e.getContainingFile();
    }

    public boolean isValid() {
        return getElement() != null;
    }

    @Override
    public String toString() {
        return "UsageInfo(" + (element == null ? "?" : element.getText()) + ")";
    }
}
