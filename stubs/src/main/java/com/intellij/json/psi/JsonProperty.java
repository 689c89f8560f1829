// Stand-in for IntelliJ IDEA: JSON PSI property, written from the plugin's calls.
package com.intellij.json.psi;

import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JsonProperty extends JsonElement, PsiNamedElement {
  @Override
  @NotNull String getName();

  @NotNull JsonValue getNameElement();

  @Nullable JsonValue getValue();
}
