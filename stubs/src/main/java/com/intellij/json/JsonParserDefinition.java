// Stand-in for IntelliJ IDEA: the JSON parser definition (lexer, parser, PSI factory).
package com.intellij.json;

import com.intellij.json.psi.impl.*;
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

import static com.intellij.json.JsonElementTypes.*;

public class JsonParserDefinition implements ParserDefinition {

  @Override
  public @NotNull Lexer createLexer(Project project) {
    return new JsonLexer();
  }

  @Override
  public @NotNull PsiParser createParser(Project project) {
    return new JsonParser();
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
    if (t == OBJECT) return new JsonObjectImpl(node);
    if (t == ARRAY) return new JsonArrayImpl(node);
    if (t == PROPERTY) return new JsonPropertyImpl(node);
    if (t == STRING_LITERAL) return new JsonStringLiteralImpl(node);
    if (t == NUMBER_LITERAL) return new JsonNumberLiteralImpl(node);
    if (t == BOOLEAN_LITERAL) return new JsonBooleanLiteralImpl(node);
    if (t == NULL_LITERAL) return new JsonNullLiteralImpl(node);
    if (t == REFERENCE_EXPRESSION) return new JsonReferenceExpressionImpl(node);
    // An unknown element type throws IllegalArgumentException here, while IntelliJ's generated
    // JSON element factory throws AssertionError instead.
    throw new IllegalArgumentException("Unknown JSON element type: " + t);
  }

  @Override
  public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new JsonFileImpl(viewProvider);
  }
}
