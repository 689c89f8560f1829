// Stand-in for IntelliJ IDEA: SQL PSI SELECT clause, written from the plugin's calls.
package com.intellij.sql.psi;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface SqlSelectClause extends SqlElement {
  /** The SELECT-list items, in order. */
  @NotNull List<SqlExpression> getExpressions();
}
