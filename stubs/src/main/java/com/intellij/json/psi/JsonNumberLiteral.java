// Stand-in for IntelliJ IDEA: JSON PSI number literal, written from the plugin's calls.
package com.intellij.json.psi;

public interface JsonNumberLiteral extends JsonLiteral {
  double getValue();
}
