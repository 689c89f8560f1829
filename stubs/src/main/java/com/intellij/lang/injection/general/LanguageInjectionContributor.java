// Stand-in for IntelliJ IDEA: decides which language to inject into a host element, written from the plugin's calls.
package com.intellij.lang.injection.general;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Registered through {@code standin.ide.ext.Injections#register}. */
public interface LanguageInjectionContributor {
  @Nullable Injection getInjection(@NotNull PsiElement context);
}
