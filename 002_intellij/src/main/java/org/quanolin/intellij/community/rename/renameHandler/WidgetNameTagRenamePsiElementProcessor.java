/*
 * Handles a rename started from the name field inside a widget: it accepts a SimpleNamedElement in
 * an injected fragment whose host matches JWidget.WIDGET_NAME_REF_PATTERN, and adds the host's
 * file to the same rename under the new name plus .widget.json. Together with the widget file
 * processor, this lets either the file or the declared name start the rename and carry the other
 * with it.
 */
package org.quanolin.intellij.community.rename.renameHandler;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;

import java.util.Map;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.language.SimpleNamedElement;
import org.jetbrains.annotations.NotNull;

/**
 * Обработчик переименования виджетных файлов, Переименование инициируется каретой в спец поле <b>name</b> виджета
 */
public class WidgetNameTagRenamePsiElementProcessor extends RenamePsiElementProcessor {

    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
        if (!(element instanceof SimpleNamedElement)) {
            return false;
        }

        InjectedLanguageManager injectedLanguageManager = InjectedLanguageManager.getInstance(element.getProject());
        PsiLanguageInjectionHost hostPsiElement = injectedLanguageManager.getInjectionHost(element);

        // Evaluation stops at the first false condition, so the pattern is checked against the
        // host only for elements whose file is an injected fragment.
        return element.getContainingFile() != null
                && injectedLanguageManager.isInjectedFragment(element.getContainingFile())
                && JWidget.WIDGET_NAME_REF_PATTERN.accepts(hostPsiElement);
    }

    @Override
    public void prepareRenaming(@NotNull PsiElement element, @NotNull String newName, @NotNull Map<PsiElement, String> allRenames) {

        InjectedLanguageManager injectedLanguageManager = InjectedLanguageManager.getInstance(element.getProject());
        PsiLanguageInjectionHost hostPsiElement = injectedLanguageManager.getInjectionHost(element);

        if (hostPsiElement != null) {
            // The suffix is appended to the bare name, e.g. newName "cart" renames the hosting
            // file to "cart.widget.json"; without a host nothing is added.
            allRenames.put(hostPsiElement.getContainingFile(), newName + ".widget.json");
        }
    }

}
