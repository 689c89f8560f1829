// Stand-in for IntelliJ IDEA: JSON PSI array, written from the plugin's calls.
package com.intellij.json.psi;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface JsonArray extends JsonContainer {
  @NotNull List<JsonValue> getValueList();
}
