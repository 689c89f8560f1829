/*
 * Renaming a SimpleNamedElement injected into a host that matches JScreen's screen-name pattern
 * also renames the host's file. The file gets the new name plus .screen.json, so renaming to
 * orders renames the file to orders.screen.json. This mirrors the file-to-name rename in
 * ScreenFileRenamePsiElementProcessor.
 */
package org.quanolin.intellij.community.rename.renameHandler;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;

import java.util.Map;

import org.quanolin.intellij.community.common.conf.JScreen;
import org.quanolin.intellij.community.language.SimpleNamedElement;
import org.jetbrains.annotations.NotNull;

public class ScreenNameTagRenamePsiElementProcessor extends RenamePsiElementProcessor {
	@Override
	public boolean canProcessElement(@NotNull PsiElement element) {
		if (!(element instanceof SimpleNamedElement)) {
			return false;
		}
		InjectedLanguageManager instance = InjectedLanguageManager.getInstance(element.getProject());
		PsiLanguageInjectionHost hostPsiElement = instance.getInjectionHost(element);
		// The element must sit in a file, that file must be an injected fragment, and its host
		// must match the screen-name pattern.
		return element.getContainingFile() != null && instance.isInjectedFragment(element.getContainingFile()) && JScreen.SCREEN_NAME_REF_PATTERN.accepts(
				hostPsiElement);
	}

	@Override
	public void prepareRenaming(
			@NotNull PsiElement element,
			@NotNull String newName,
			@NotNull Map<PsiElement, String> allRenames) {
		InjectedLanguageManager instance = InjectedLanguageManager.getInstance(element.getProject());
		PsiLanguageInjectionHost hostPsiElement = instance.getInjectionHost(element);
		// The checks from canProcessElement are not repeated here; only a missing host stops the
		// file rename.
		if (hostPsiElement != null) {
			allRenames.put(hostPsiElement.getContainingFile(), newName + ".screen.json");
		}
	}

}
