// Stand-in for IntelliJ IDEA: rename helpers (rename the usages' references, then the element), written from the plugin's calls.
package com.intellij.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.Nullable;

public final class RenameUtil {
    private RenameUtil() {
    }

    public static void doRenameGenericNamedElement(PsiElement namedElement, String newName, UsageInfo[] usages,
                                                   @Nullable RefactoringElementListener listener) throws IncorrectOperationException {
        // Only a PsiNamedElement can be renamed here, while IntelliJ's helper also accepts
        // elements whose metadata is writable.
        if (!(namedElement instanceof PsiNamedElement)) {
            throw new IncorrectOperationException("cannot rename " + namedElement + ": not a named element");
        }
        for (UsageInfo usage : usages) {
            PsiReference ref = usage.getReference();
            if (ref != null && ref.getElement().isValid()) ref.handleElementRename(newName);
        }
        PsiElement renamed = ((PsiNamedElement) namedElement).setName(newName);
        if (listener != null) listener.elementRenamed(renamed != null && renamed.isValid() ? renamed : namedElement);
    }
}
