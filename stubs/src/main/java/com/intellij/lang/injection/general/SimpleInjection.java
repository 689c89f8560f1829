// Stand-in for IntelliJ IDEA: a plain Injection value, written from the plugin's calls.
package com.intellij.lang.injection.general;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleInjection implements Injection {
  private final String languageId;
  private final String prefix;
  private final String suffix;
  private final String supportId;

  public SimpleInjection(@NotNull String languageId, @NotNull String prefix, @NotNull String suffix, @Nullable String supportId) {
    this.languageId = languageId;
    this.prefix = prefix;
    this.suffix = suffix;
    this.supportId = supportId;
  }

  public SimpleInjection(@NotNull Language language, @NotNull String prefix, @NotNull String suffix, @Nullable String supportId) {
    this(language.getID(), prefix, suffix, supportId);
  }

  @Override
  public @NotNull String getInjectedLanguageId() {
    return languageId;
  }

  @Override
  public @Nullable Language getInjectedLanguage() {
    return Language.findLanguageByID(languageId);
  }

  @Override
  public @NotNull String getPrefix() {
    return prefix;
  }

  @Override
  public @NotNull String getSuffix() {
    return suffix;
  }

  @Override
  public @Nullable String getSupportId() {
    return supportId;
  }

  @Override
  public String toString() {
    return "SimpleInjection(" + languageId + ", '" + prefix + "', '" + suffix + "')";
  }
}
