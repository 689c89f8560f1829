// Stand-in for IntelliJ IDEA: JSON PSI null literal, written from the plugin's calls.
package com.intellij.json.psi;

public interface JsonNullLiteral extends JsonLiteral {
}
