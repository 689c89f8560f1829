/*
 * Handles a rename started from the name field inside a view: the element must be a
 * SimpleNamedElement injected into a host that matches JView.VIEW_NAME_REF_PATTERN.
 * prepareRenaming then adds the host's file to the same rename with the .view.json suffix, and
 * renameElement renames the element itself along with its usages. The view file processor covers
 * the reverse direction, so either the file or the name can start the rename and carry the other
 * with it.
 */
package org.quanolin.intellij.community.rename.renameHandler;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.refactoring.rename.RenameUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;

import java.util.Map;

import org.quanolin.intellij.community.common.conf.JView;
import org.quanolin.intellij.community.language.SimpleNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Обработчик переименования вью файлов, Переименование инициируется каретой в спец поле <b>name</b> вью
 */
public class ViewNameTagRenamePsiElementProcessor extends RenamePsiElementProcessor {

    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
        if (!(element instanceof SimpleNamedElement)) {
            return false;
        }

        InjectedLanguageManager injectedLanguageManager = InjectedLanguageManager.getInstance(element.getProject());
        PsiLanguageInjectionHost hostPsiElement = injectedLanguageManager.getInjectionHost(element);

        // The && chain stops at the first false condition, so the pattern is only tested on the
        // host when the element's file is an injected fragment.
        return element.getContainingFile() != null
                && injectedLanguageManager.isInjectedFragment(element.getContainingFile())
                && JView.VIEW_NAME_REF_PATTERN.accepts(hostPsiElement);
    }

    @Override
    public void prepareRenaming(@NotNull PsiElement element, @NotNull String newName, @NotNull Map<PsiElement, String> allRenames) {

        InjectedLanguageManager injectedLanguageManager = InjectedLanguageManager.getInstance(element.getProject());
        PsiLanguageInjectionHost hostPsiElement = injectedLanguageManager.getInjectionHost(element);

        if (hostPsiElement != null) {
            // The suffix is added back, e.g. newName "orders" renames the hosting file to
            // "orders.view.json"; the null check skips the file when the element has no injection
            // host.
            allRenames.put(hostPsiElement.getContainingFile(), newName + ".view.json");
        }
    }

    @Override
    public void renameElement(@NotNull PsiElement element,
                              @NotNull String newName,
                              UsageInfo @NotNull [] usages,
                              @Nullable RefactoringElementListener listener) throws IncorrectOperationException {
        // Delegates to the platform's generic rename so the name element and the collected usages
        // are updated.
        RenameUtil.doRenameGenericNamedElement(element, newName, usages, listener);
    }
}
