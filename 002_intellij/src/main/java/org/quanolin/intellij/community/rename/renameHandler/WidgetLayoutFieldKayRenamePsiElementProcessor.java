/*
 * Handles renaming a field key referenced from a widget layout: elements matching
 * LayoutFieldKeyReferenceContributor.Holder.LAYOUT_FIELD_REF_PATTERN are accepted, and the file
 * holding their injection host is renamed along with them.
 */
package org.quanolin.intellij.community.rename.renameHandler;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;

import java.util.Map;

import org.quanolin.intellij.community.wigdet.options.layout.LayoutFieldKeyReferenceContributor;
import org.jetbrains.annotations.NotNull;

/**
 * Обработчик переименования ключа поля в layout виджета
 */
public class WidgetLayoutFieldKayRenamePsiElementProcessor extends RenamePsiElementProcessor {

    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
        return LayoutFieldKeyReferenceContributor.Holder.LAYOUT_FIELD_REF_PATTERN.accepts(element);
    }

    @Override
    public void prepareRenaming(@NotNull PsiElement element, @NotNull String newName, @NotNull Map<PsiElement, String> allRenames) {

        InjectedLanguageManager injectedLanguageManager = InjectedLanguageManager.getInstance(element.getProject());
        PsiLanguageInjectionHost hostPsiElement = injectedLanguageManager.getInjectionHost(element);

        if (hostPsiElement != null) {
            // The new key becomes the file's base name, e.g. newName "address" yields
            // "address.widget.json"; an element with no injection host adds nothing to the rename.
            allRenames.put(hostPsiElement.getContainingFile(),  newName + ".widget.json");
        }
    }
}
