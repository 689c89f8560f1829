// Stand-in for IntelliJ IDEA: base of the SQL PSI implementations.
package com.intellij.sql.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.sql.psi.SqlElement;
import org.jetbrains.annotations.NotNull;

public class SqlCompositeElementImpl extends ASTWrapperPsiElement implements SqlElement {
  public SqlCompositeElementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public String toString() {
    return "Sql:" + getNode().getElementType();
  }
}
