// Stand-in for IntelliJ IDEA: SQL token and element types of the small stand-in SQL parser.
package com.intellij.sql.psi.impl;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.sql.psi.SqlLanguage;

public interface SqlElementTypes {
  IElementType IDENTIFIER = type("IDENTIFIER");          // words, keywords included
  IElementType QUOTED_IDENTIFIER = type("QUOTED_IDENTIFIER");
  IElementType STRING = type("STRING");
  IElementType NUMBER = type("NUMBER");
  IElementType LPAREN = type("(");
  IElementType RPAREN = type(")");
  IElementType COMMA = type(",");
  IElementType DOT = type(".");
  IElementType SEMICOLON = type(";");
  /**
   * One catch-all type for operators, where IntelliJ's SQL lexer has a token type for each
   * operator.
   */
  IElementType OP = type("OPERATOR");
  IElementType LINE_COMMENT = type("LINE_COMMENT");
  IElementType BLOCK_COMMENT = type("BLOCK_COMMENT");

  IElementType STATEMENT = type("STATEMENT");
  IElementType QUERY = type("QUERY");
  IElementType WITH_CLAUSE = type("WITH_CLAUSE");
  IElementType SELECT_STATEMENT = type("SELECT_STATEMENT");
  IElementType SELECT_CLAUSE = type("SELECT_CLAUSE");
  IElementType TABLE_EXPRESSION = type("TABLE_EXPRESSION");
  IElementType EXPRESSION = type("EXPRESSION");
  IElementType COLUMN_REFERENCE = type("COLUMN_REFERENCE");
  IElementType AS_EXPRESSION = type("AS_EXPRESSION");

  IFileElementType FILE = new IFileElementType("SQL_FILE", SqlLanguage.INSTANCE);

  TokenSet COMMENTS = TokenSet.create(LINE_COMMENT, BLOCK_COMMENT);
  TokenSet STRINGS = TokenSet.create(STRING);
  TokenSet NAMES = TokenSet.create(IDENTIFIER, QUOTED_IDENTIFIER);

  private static IElementType type(String name) {
    return new IElementType(name, SqlLanguage.INSTANCE);
  }
}
