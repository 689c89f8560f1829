// Stand-in for IntelliJ IDEA: JSON PSI object, written from the plugin's calls.
package com.intellij.json.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface JsonObject extends JsonContainer {
  @NotNull List<JsonProperty> getPropertyList();

  /** The first property with that name, or null. */
  @Nullable JsonProperty findProperty(@NotNull String name);
}
