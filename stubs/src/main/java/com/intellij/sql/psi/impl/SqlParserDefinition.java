// Stand-in for IntelliJ IDEA: the SQL parser definition of the stand-in SQL language.
package com.intellij.sql.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

import static com.intellij.sql.psi.impl.SqlElementTypes.*;

public class SqlParserDefinition implements ParserDefinition {
  @Override
  public @NotNull Lexer createLexer(Project project) {
    return new SqlLexer();
  }

  @Override
  public @NotNull PsiParser createParser(Project project) {
    return new SqlParser();
  }

  @Override
  public @NotNull IFileElementType getFileNodeType() {
    return FILE;
  }

  @Override
  public @NotNull TokenSet getCommentTokens() {
    return COMMENTS;
  }

  @Override
  public @NotNull TokenSet getStringLiteralElements() {
    return STRINGS;
  }

  @Override
  public @NotNull PsiElement createElement(ASTNode node) {
    IElementType t = node.getElementType();
    if (t == SELECT_CLAUSE) return new SqlSelectClauseImpl(node);
    if (t == TABLE_EXPRESSION) return new SqlTableExpressionImpl(node);
    if (t == COLUMN_REFERENCE || t == AS_EXPRESSION) return new SqlColumnDefinitionImpl(node);
    if (t == EXPRESSION) return new SqlExpressionImpl(node);
    return new SqlCompositeElementImpl(node);
  }

  @Override
  public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new SqlFileImpl(viewProvider);
  }
}
