// Stand-in for IntelliJ IDEA: JSON PSI value, written from the plugin's calls.
package com.intellij.json.psi;

public interface JsonValue extends JsonElement {
}
