// Stand-in for IntelliJ IDEA: what to inject into a host (language, prefix, suffix), written from the plugin's calls.
package com.intellij.lang.injection.general;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Injection {
  @NotNull String getInjectedLanguageId();

  @Nullable Language getInjectedLanguage();

  @NotNull String getPrefix();

  @NotNull String getSuffix();

  @Nullable String getSupportId();
}
