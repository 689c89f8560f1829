// Stand-in for IntelliJ IDEA: the table expression of a query (FROM ... to the end of the query).
package com.intellij.sql.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.sql.psi.SqlTableExpression;
import org.jetbrains.annotations.NotNull;

public class SqlTableExpressionImpl extends SqlExpressionImpl implements SqlTableExpression {
  public SqlTableExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }
}
