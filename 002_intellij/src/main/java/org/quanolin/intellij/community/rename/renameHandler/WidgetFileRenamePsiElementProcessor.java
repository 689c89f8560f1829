/*
 * Mirrors the view file processor for widgets: renaming a file whose name ends in .widget.json
 * also renames the name element that JWidget.getInjectedNameNoCache finds in it, within the same
 * refactoring.
 */
package org.quanolin.intellij.community.rename.renameHandler;

import com.intellij.json.psi.JsonFile;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.language.SimpleNamedElement;
import org.jetbrains.annotations.NotNull;

/**
 * Обработчик переименования виджетных файлов по переименованию файла .widget.json
 */
public class WidgetFileRenamePsiElementProcessor extends RenamePsiElementProcessor {

    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
        return element instanceof JsonFile && ((JsonFile) element).getName().endsWith(".widget.json");
    }

    @Override
    public void prepareRenaming(@NotNull PsiElement element, @NotNull String newName, @NotNull Map<PsiElement, String> allRenames) {
        if (element instanceof JsonFile) {
            JsonFile jsonFile = (JsonFile) element;

            SimpleNamedElement injectedName = JWidget.getInjectedNameNoCache(jsonFile);
            if (injectedName != null) {
                // Only the base name goes to the element, e.g. "cart.widget.json" gives "cart"; if
                // no name element is found, the file is renamed alone.
                allRenames.put(injectedName, StringUtils.removeEnd(newName,".widget.json") );
            }
        }
    }
}
