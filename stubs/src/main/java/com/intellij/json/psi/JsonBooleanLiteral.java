// Stand-in for IntelliJ IDEA: JSON PSI boolean literal, written from the plugin's calls.
package com.intellij.json.psi;

public interface JsonBooleanLiteral extends JsonLiteral {
  boolean getValue();
}
