// Stand-in for IntelliJ IDEA: SQL PSI table expression (FROM ... up to the end of the query), written from the plugin's calls.
package com.intellij.sql.psi;

public interface SqlTableExpression extends SqlExpression {
}
