/*
 * When a file whose name ends in .screen.json is renamed, also renames the name element that
 * JScreen reports for that file. The element gets the new file name with the suffix removed, so
 * renaming a file to orders.screen.json renames the element to orders.
 */
package org.quanolin.intellij.community.rename.renameHandler;

import com.intellij.json.psi.JsonFile;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.quanolin.intellij.community.common.conf.JScreen;
import org.quanolin.intellij.community.language.SimpleNamedElement;
import org.jetbrains.annotations.NotNull;

public class ScreenFileRenamePsiElementProcessor extends RenamePsiElementProcessor {
	@Override
	public boolean canProcessElement(@NotNull PsiElement element) {
		if (element instanceof JsonFile jsonFile) {
			// Only the file name suffix decides a match; the content is not inspected.
			return jsonFile.getName().endsWith(".screen.json");
		}
		return false;
	}

	@Override
	public void prepareRenaming(
			@NotNull PsiElement element,
			@NotNull String newName,
			@NotNull Map<PsiElement, String> allRenames) {
		if (element instanceof JsonFile jsonFile) {
			SimpleNamedElement injectedName = JScreen.getInjectedName(jsonFile);
			// If JScreen finds no name element, only the file is renamed.
			if (injectedName != null) {
				allRenames.put(injectedName, StringUtils.removeEnd(newName, ".screen.json"));
			}
		}
	}

}
