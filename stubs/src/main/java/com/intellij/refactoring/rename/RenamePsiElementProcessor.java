// Stand-in for IntelliJ IDEA: extension that takes part in renaming the elements it can process, written from the plugin's calls.
package com.intellij.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.Nullable;
import standin.ide.services.TemplateServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class RenamePsiElementProcessor {
    /** Used for elements no registered processor can process. */
    public static final RenamePsiElementProcessor DEFAULT = new RenamePsiElementProcessor() {
        @Override
        public boolean canProcessElement(PsiElement element) {
            return true;
        }
    };

    public RenamePsiElementProcessor() {
    }

    public abstract boolean canProcessElement(PsiElement element);

    /** Adds further elements (with their new names) to rename together with {@code element}. */
    public void prepareRenaming(PsiElement element, String newName, Map<PsiElement, String> allRenames) {
    }

    public void renameElement(PsiElement element, String newName, UsageInfo[] usages,
                              @Nullable RefactoringElementListener listener) throws IncorrectOperationException {
        RenameUtil.doRenameGenericNamedElement(element, newName, usages, listener);
    }

    /** Every registered processor that can process the element, in registration order. */
    public static List<RenamePsiElementProcessor> allForElement(PsiElement element) {
        List<RenamePsiElementProcessor> result = new ArrayList<>();
        for (RenamePsiElementProcessor p : TemplateServices.RENAME_PROCESSORS) {
            if (p.canProcessElement(element)) result.add(p);
        }
        return result;
    }

    /** The first registered processor that can process the element, else {@link #DEFAULT}. */
    public static RenamePsiElementProcessor forElement(PsiElement element) {
        List<RenamePsiElementProcessor> all = allForElement(element);
        return all.isEmpty() ? DEFAULT : all.get(0);
    }
}
