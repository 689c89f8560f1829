// Stand-in for IntelliJ IDEA: SQL PSI expression (getName() is the expression's name, or null), written from the plugin's calls.
package com.intellij.sql.psi;

public interface SqlExpression extends SqlElement {
}
