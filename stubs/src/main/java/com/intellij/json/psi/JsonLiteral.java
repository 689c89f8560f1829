// Stand-in for IntelliJ IDEA: JSON PSI literal, written from the plugin's calls.
package com.intellij.json.psi;

public interface JsonLiteral extends JsonValue {
}
