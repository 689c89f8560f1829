// Stand-in for IntelliJ IDEA: an SQL expression without a name.
package com.intellij.sql.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.sql.psi.SqlExpression;
import org.jetbrains.annotations.NotNull;

public class SqlExpressionImpl extends SqlCompositeElementImpl implements SqlExpression {
  public SqlExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }
}
