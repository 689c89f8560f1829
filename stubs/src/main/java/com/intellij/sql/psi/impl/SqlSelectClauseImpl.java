// Stand-in for IntelliJ IDEA: the SELECT clause; its expressions are the SELECT-list items.
package com.intellij.sql.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.sql.psi.SqlExpression;
import com.intellij.sql.psi.SqlSelectClause;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public class SqlSelectClauseImpl extends SqlCompositeElementImpl implements SqlSelectClause {
  public SqlSelectClauseImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull List<SqlExpression> getExpressions() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, SqlExpression.class);
  }
}
