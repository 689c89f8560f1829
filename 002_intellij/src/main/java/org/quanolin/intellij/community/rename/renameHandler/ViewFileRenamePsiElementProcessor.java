/*
 * Keeps a view's injected name in step with its file: when a file whose name ends in .view.json is
 * renamed, the name element that JView finds inside it is added to the same rename, so both change
 * in one refactoring.
 */
package org.quanolin.intellij.community.rename.renameHandler;

import com.intellij.json.psi.JsonFile;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.quanolin.intellij.community.common.conf.JView;
import org.quanolin.intellij.community.language.SimpleNamedElement;
import org.jetbrains.annotations.NotNull;

/**
 * Обработчик переименования вью файлов по переименованию файла .view.json
 */
public class ViewFileRenamePsiElementProcessor extends RenamePsiElementProcessor {

    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
        return element instanceof JsonFile && ((JsonFile) element).getName().endsWith(".view.json");
    }

    @Override
    public void prepareRenaming(@NotNull PsiElement element, @NotNull String newName, @NotNull Map<PsiElement, String> allRenames) {
        if (element instanceof JsonFile) {
            JsonFile jsonFile = (JsonFile) element;

            SimpleNamedElement injectedName = JView.getInjectedName(jsonFile);
            if (injectedName != null) {
                // The suffix is stripped so the name holds only the base, e.g. newName
                // "orders.view.json" gives "orders"; a newName without the suffix is passed
                // through unchanged.
                allRenames.put(injectedName, StringUtils.removeEnd(newName, ".view.json"));
            }
        }
    }

}
