// Stand-in for IntelliJ IDEA: a named SELECT-list item: a column reference (named by its last part) or an aliased
// expression (named by its alias).
package com.intellij.sql.psi.impl;

import com.intellij.database.model.ObjectKind;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.sql.psi.SqlDefinition;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlColumnDefinitionImpl extends SqlExpressionImpl implements SqlDefinition {
  public SqlColumnDefinitionImpl(@NotNull ASTNode node) {
    super(node);
  }

  /** The last name token directly inside this node (the alias, or the column's last part). */
  public @Nullable ASTNode getNameNode() {
    for (ASTNode child = getNode().getLastChildNode(); child != null; child = child.getTreePrev()) {
      if (SqlElementTypes.NAMES.contains(child.getElementType())) return child;
    }
    return null;
  }

  @Override
  public @Nullable String getName() {
    ASTNode name = getNameNode();
    if (name == null) return null;
    String text = name.getText();
    if (name.getElementType() == SqlElementTypes.QUOTED_IDENTIFIER && text.length() >= 2) {
      char q = text.charAt(0);
      String inner = text.substring(1, text.charAt(text.length() - 1) == q ? text.length() - 1 : text.length());
      return inner.replace("" + q + q, "" + q);
    }
    return text;
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    ASTNode node = getNameNode();
    if (node == null) throw new IncorrectOperationException("no name to rename in " + getText());
    // Any name outside this pattern gets double quotes here whatever the dialect, while IntelliJ
    // quotes identifiers as the file's SQL dialect requires.
    boolean plain = name.matches("[A-Za-z_][A-Za-z0-9_$]*");
    ((LeafElement) node).replaceWithText(plain ? name : "\"" + name.replace("\"", "\"\"") + "\"");
    return this;
  }

  @Override
  public int getTextOffset() {
    ASTNode name = getNameNode();
    return name != null ? name.getStartOffset() : super.getTextOffset();
  }

  @Override
  public @NotNull ObjectKind getKind() {
    return ObjectKind.COLUMN;
  }
}
