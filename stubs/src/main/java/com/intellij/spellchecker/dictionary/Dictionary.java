// Stand-in for IntelliJ IDEA: a spell checker dictionary, written from the plugin's calls.
package com.intellij.spellchecker.dictionary;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

public interface Dictionary {
  @NotNull String getName();

  /** TRUE if the word is known, FALSE if it is known to be wrong, null if this dictionary cannot tell. */
  @Nullable Boolean contains(@NotNull String word);

  @NotNull Set<String> getWords();
}
