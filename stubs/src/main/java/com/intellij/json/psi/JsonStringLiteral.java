// Stand-in for IntelliJ IDEA: JSON PSI string literal, written from the plugin's calls.
package com.intellij.json.psi;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface JsonStringLiteral extends JsonLiteral {
  /** The unescaped text between the quotes. */
  @NotNull String getValue();

  /** True when this literal is the name of its parent property. */
  boolean isPropertyName();

  /** Ranges (relative to this element) of the pieces between the quotes, with their unescaped text. */
  @NotNull List<Pair<TextRange, String>> getTextFragments();
}
