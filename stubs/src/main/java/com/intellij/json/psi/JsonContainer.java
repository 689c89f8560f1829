// Stand-in for IntelliJ IDEA: JSON PSI container (object or array), written from the plugin's calls.
package com.intellij.json.psi;

public interface JsonContainer extends JsonValue {
}
