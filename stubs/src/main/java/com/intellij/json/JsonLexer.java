// Stand-in for IntelliJ IDEA: a hand-written JSON lexer (lenient: comments, single quotes, identifiers).
package com.intellij.json;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import standin.ide.lang.HandWrittenLexer;

public class JsonLexer extends HandWrittenLexer {
  @Override
  public void advance() {
    tokenStart = tokenEnd;
    if (tokenStart >= bufferEnd) {
      tokenType = null;
      return;
    }
    int i = tokenStart;
    char c = buffer.charAt(i);
    if (Character.isWhitespace(c)) {
      while (i < bufferEnd && Character.isWhitespace(buffer.charAt(i))) i++;
      finish(i, TokenType.WHITE_SPACE);
      return;
    }
    switch (c) {
      case '{': finish(i + 1, JsonElementTypes.L_CURLY); return;
      case '}': finish(i + 1, JsonElementTypes.R_CURLY); return;
      case '[': finish(i + 1, JsonElementTypes.L_BRACKET); return;
      case ']': finish(i + 1, JsonElementTypes.R_BRACKET); return;
      case ',': finish(i + 1, JsonElementTypes.COMMA); return;
      case ':': finish(i + 1, JsonElementTypes.COLON); return;
      case '"':
      case '\'':
        finish(scanString(i, c), c == '"' ? JsonElementTypes.DOUBLE_QUOTED_STRING : JsonElementTypes.SINGLE_QUOTED_STRING);
        return;
      case '/':
        if (i + 1 < bufferEnd && buffer.charAt(i + 1) == '/') {
          int j = i + 2;
          while (j < bufferEnd && buffer.charAt(j) != '\n' && buffer.charAt(j) != '\r') j++;
          finish(j, JsonElementTypes.LINE_COMMENT);
          return;
        }
        if (i + 1 < bufferEnd && buffer.charAt(i + 1) == '*') {
          int j = i + 2;
          while (j < bufferEnd && !(buffer.charAt(j) == '*' && j + 1 < bufferEnd && buffer.charAt(j + 1) == '/')) j++;
          finish(Math.min(j + 2, bufferEnd), JsonElementTypes.BLOCK_COMMENT);
          return;
        }
        break;
      default:
        break;
    }
    // Infinity and NaN are not numbers here: they fall through to the identifier branch and come
    // out as IDENTIFIER, and -Infinity ends up as a BAD_CHARACTER followed by an identifier, while
    // the IntelliJ lexer reads all three as NUMBER.
    if (c == '-' || c == '+' || c == '.' || Character.isDigit(c)) {
      int end = scanNumber(i);
      if (end > i) {
        finish(end, JsonElementTypes.NUMBER);
        return;
      }
    }
    if (Character.isJavaIdentifierStart(c)) {
      int j = i + 1;
      while (j < bufferEnd && Character.isJavaIdentifierPart(buffer.charAt(j))) j++;
      String word = buffer.subSequence(i, j).toString();
      IElementType type = switch (word) {
        case "true" -> JsonElementTypes.TRUE;
        case "false" -> JsonElementTypes.FALSE;
        case "null" -> JsonElementTypes.NULL;
        default -> JsonElementTypes.IDENTIFIER;
      };
      finish(j, type);
      return;
    }
    finish(i + 1, TokenType.BAD_CHARACTER);
  }

  private void finish(int end, IElementType type) {
    tokenEnd = end;
    tokenType = type;
  }

  /** A string ends at its closing quote; an unterminated one ends at the end of the line. */
  private int scanString(int start, char quote) {
    int j = start + 1;
    while (j < bufferEnd) {
      char ch = buffer.charAt(j);
      if (ch == '\\') {
        j += 2;
        continue;
      }
      if (ch == quote) return j + 1;
      if (ch == '\n' || ch == '\r') return j;
      j++;
    }
    return Math.min(j, bufferEnd);
  }

  /** -?digits[.digits][(e|E)[+-]digits]; returns start when no digit is found. */
  private int scanNumber(int start) {
    int j = start;
    if (j < bufferEnd && (buffer.charAt(j) == '-' || buffer.charAt(j) == '+')) j++;
    int digits = 0;
    while (j < bufferEnd && Character.isDigit(buffer.charAt(j))) { j++; digits++; }
    if (j < bufferEnd && buffer.charAt(j) == '.') {
      j++;
      while (j < bufferEnd && Character.isDigit(buffer.charAt(j))) { j++; digits++; }
    }
    if (digits == 0) return start;
    if (j < bufferEnd && (buffer.charAt(j) == 'e' || buffer.charAt(j) == 'E')) {
      int k = j + 1;
      if (k < bufferEnd && (buffer.charAt(k) == '+' || buffer.charAt(k) == '-')) k++;
      int expDigits = 0;
      while (k < bufferEnd && Character.isDigit(buffer.charAt(k))) { k++; expDigits++; }
      if (expDigits > 0) j = k;
    }
    return j;
  }
}
