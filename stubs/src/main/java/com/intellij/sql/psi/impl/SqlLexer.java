// Stand-in for IntelliJ IDEA: a small hand-written SQL lexer.
package com.intellij.sql.psi.impl;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import standin.ide.lang.HandWrittenLexer;

import static com.intellij.sql.psi.impl.SqlElementTypes.*;

public class SqlLexer extends HandWrittenLexer {
  private char at(int i) {
    return i < bufferEnd ? buffer.charAt(i) : '\0';
  }

  @Override
  public void advance() {
    tokenStart = tokenEnd;
    if (tokenStart >= bufferEnd) {
      tokenType = null;
      return;
    }
    int i = tokenStart;
    char c = at(i);
    if (Character.isWhitespace(c)) {
      while (i < bufferEnd && Character.isWhitespace(at(i))) i++;
      set(i, TokenType.WHITE_SPACE);
    } else if (c == '-' && at(i + 1) == '-') {
      while (i < bufferEnd && at(i) != '\n' && at(i) != '\r') i++;
      set(i, LINE_COMMENT);
    } else if (c == '/' && at(i + 1) == '*') {
      i += 2;
      while (i < bufferEnd && !(at(i) == '*' && at(i + 1) == '/')) i++;
      set(Math.min(i + 2, bufferEnd), BLOCK_COMMENT);
    } else if (c == '\'') {
      set(quoted(i, '\''), STRING);
    } else if (c == '"' || c == '`') {
      set(quoted(i, c), QUOTED_IDENTIFIER);
    } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(at(i + 1)))) {
      while (i < bufferEnd && (Character.isLetterOrDigit(at(i)) || at(i) == '.')) i++;
      set(i, NUMBER);
    } else if (Character.isLetter(c) || c == '_' || c == '@' || c == '#' || c == '$') {
      i++;
      while (i < bufferEnd && (Character.isLetterOrDigit(at(i)) || at(i) == '_' || at(i) == '$' || at(i) == '#')) i++;
      set(i, IDENTIFIER);
    } else {
      switch (c) {
        case '(' -> set(i + 1, LPAREN);
        case ')' -> set(i + 1, RPAREN);
        case ',' -> set(i + 1, COMMA);
        case '.' -> set(i + 1, DOT);
        case ';' -> set(i + 1, SEMICOLON);
        // Each unrecognised character becomes its own OP token, so <= or || comes out as two
        // tokens.
        default -> set(i + 1, OP);
      }
    }
  }

  /** A quoted token; a doubled quote inside is part of it. Unterminated quotes run to the end. */
  private int quoted(int start, char quote) {
    int i = start + 1;
    while (i < bufferEnd) {
      if (at(i) == quote) {
        if (at(i + 1) == quote) {
          i += 2;
          continue;
        }
        return i + 1;
      }
      i++;
    }
    return bufferEnd;
  }

  private void set(int end, IElementType type) {
    tokenEnd = end;
    tokenType = type;
  }
}
