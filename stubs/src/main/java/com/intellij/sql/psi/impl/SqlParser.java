// Stand-in for IntelliJ IDEA: a small SQL parser. It structures queries (WITH, SELECT list, table expression,
// set operations) and treats everything else as plain token runs.
package com.intellij.sql.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static com.intellij.sql.psi.impl.SqlElementTypes.*;

public class SqlParser implements PsiParser {
  /** Keywords that end a SELECT list. */
  private static final Set<String> CLAUSE_END = Set.of("FROM", "INTO", "WHERE", "GROUP", "HAVING", "ORDER", "LIMIT",
      "UNION", "INTERSECT", "EXCEPT", "MINUS", "WINDOW", "FETCH", "OFFSET", "FOR");
  private static final Set<String> SET_OPERATORS = Set.of("UNION", "INTERSECT", "EXCEPT", "MINUS");
  /** Words that are never an implicit alias, nor directly followed by one. */
  private static final Set<String> RESERVED = Set.of("SELECT", "AS", "AND", "OR", "NOT", "IS", "IN", "LIKE", "ILIKE",
      "BETWEEN", "CASE", "WHEN", "THEN", "ELSE", "END", "NULL", "TRUE", "FALSE", "DISTINCT", "ALL", "ON", "ESCAPE",
      "COLLATE", "INTERVAL", "ANY", "SOME", "EXISTS", "OVER", "FILTER");

  @Override
  public @NotNull ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder b) {
    PsiBuilder.Marker file = b.mark();
    while (!b.eof()) {
      if (b.getTokenType() == SEMICOLON) {
        b.advanceLexer();
      } else if (isKeyword(b, "SELECT") || isKeyword(b, "WITH")) {
        parseQuery(b);
      } else if (b.getTokenType() == RPAREN) {
        PsiBuilder.Marker err = b.mark();
        b.advanceLexer();
        err.error("unexpected ')'");
      } else {
        PsiBuilder.Marker statement = b.mark();
        scanStatement(b);
        statement.done(STATEMENT);
      }
    }
    file.done(root);
    return b.getTreeBuilt();
  }

  static boolean isKeyword(PsiBuilder b, String keyword) {
    return b.getTokenType() == IDENTIFIER && keyword.equalsIgnoreCase(b.getTokenText());
  }

  private static boolean isKeywordIn(PsiBuilder b, Set<String> keywords) {
    return b.getTokenType() == IDENTIFIER && b.getTokenText() != null
        && keywords.contains(b.getTokenText().toUpperCase(Locale.ROOT));
  }

  /** End of the current query at depth 0. */
  private static boolean atQueryEnd(PsiBuilder b) {
    IElementType t = b.getTokenType();
    return t == null || t == SEMICOLON || t == RPAREN;
  }

  /** A non-query statement: tokens up to ';', with any SELECT inside it parsed as a query. */
  private static void scanStatement(PsiBuilder b) {
    while (!atQueryEnd(b)) {
      if (isKeyword(b, "SELECT") || isKeyword(b, "WITH")) {
        parseQuery(b);
      } else if (b.getTokenType() == LPAREN) {
        parseParens(b);
      } else {
        b.advanceLexer();
      }
    }
  }

  /** '(' ... ')': a sub-query when it starts with SELECT or WITH, else a token run. */
  private static void parseParens(PsiBuilder b) {
    b.advanceLexer(); // (
    scanStatement(b); // up to ')' or ';'
    if (b.getTokenType() == RPAREN) {
      b.advanceLexer();
    } else {
      b.error("')' expected");
    }
  }

  /** [WITH ...] select { set-operator select }. */
  static void parseQuery(PsiBuilder b) {
    PsiBuilder.Marker query = b.mark();
    if (isKeyword(b, "WITH")) {
      parseWith(b);
    }
    parseSelectOrParens(b);
    while (isKeywordIn(b, SET_OPERATORS)) {
      b.advanceLexer();
      if (isKeyword(b, "ALL") || isKeyword(b, "DISTINCT")) b.advanceLexer();
      parseSelectOrParens(b);
    }
    query.done(QUERY);
  }

  private static void parseSelectOrParens(PsiBuilder b) {
    if (isKeyword(b, "SELECT")) {
      parseSelect(b);
    } else if (b.getTokenType() == LPAREN) {
      parseParens(b);
    } else if (!atQueryEnd(b)) {
      b.error("SELECT expected");
    }
  }

  private static void parseWith(PsiBuilder b) {
    PsiBuilder.Marker with = b.mark();
    b.advanceLexer(); // WITH
    while (!atQueryEnd(b) && !isKeyword(b, "SELECT")) {
      if (b.getTokenType() == LPAREN) {
        parseParens(b);
      } else {
        b.advanceLexer();
      }
    }
    with.done(WITH_CLAUSE);
  }

  private static void parseSelect(PsiBuilder b) {
    PsiBuilder.Marker statement = b.mark();
    PsiBuilder.Marker clause = b.mark();
    b.advanceLexer(); // SELECT
    if (isKeyword(b, "DISTINCT") || isKeyword(b, "ALL")) {
      b.advanceLexer();
      if (isKeyword(b, "ON") ) {
        b.advanceLexer();
        if (b.getTokenType() == LPAREN) parseParens(b);
      }
    }
    if (isKeyword(b, "TOP")) {
      b.advanceLexer();
      if (b.getTokenType() == NUMBER) b.advanceLexer();
      else if (b.getTokenType() == LPAREN) parseParens(b);
    }
    while (true) {
      parseSelectItem(b);
      if (b.getTokenType() != COMMA) break;
      b.advanceLexer();
    }
    clause.done(SELECT_CLAUSE);
    if (!atQueryEnd(b) && !isKeywordIn(b, SET_OPERATORS)) {
      PsiBuilder.Marker table = b.mark();
      while (!atQueryEnd(b) && !isKeywordIn(b, SET_OPERATORS)) {
        if (b.getTokenType() == LPAREN) {
          parseParens(b);
        } else {
          b.advanceLexer();
        }
      }
      table.done(TABLE_EXPRESSION);
    }
    statement.done(SELECT_STATEMENT);
  }

  /** One SELECT-list item: a column reference, "expr [AS] alias", or another expression. */
  private static void parseSelectItem(PsiBuilder b) {
    // first pass: collect the item's tokens, then rewind and build the node
    List<IElementType> types = new ArrayList<>();
    List<String> texts = new ArrayList<>();
    PsiBuilder.Marker probe = b.mark();
    int depth = 0;
    while (!b.eof()) {
      IElementType t = b.getTokenType();
      if (depth == 0 && (t == COMMA || t == SEMICOLON || t == RPAREN || isKeywordIn(b, CLAUSE_END))) break;
      if (t == LPAREN) depth++;
      if (t == RPAREN) depth--;
      if (t == SEMICOLON) break;
      types.add(t);
      texts.add(b.getTokenText());
      b.advanceLexer();
    }
    probe.rollbackTo();
    int n = types.size();
    if (n == 0) {
      b.error("expression expected");
      return;
    }
    PsiBuilder.Marker item = b.mark();
    int aliasTokens = aliasLength(types, texts);
    if (aliasTokens > 0) {
      PsiBuilder.Marker expression = b.mark();
      advance(b, n - aliasTokens);
      expression.done(isColumnReference(types.subList(0, n - aliasTokens), texts) ? COLUMN_REFERENCE : EXPRESSION);
      advance(b, aliasTokens);
      item.done(AS_EXPRESSION);
    } else {
      advance(b, n);
      item.done(isColumnReference(types, texts) ? COLUMN_REFERENCE : EXPRESSION);
    }
  }

  private static void advance(PsiBuilder b, int count) {
    for (int i = 0; i < count; i++) b.advanceLexer();
  }

  /** Number of trailing tokens forming the alias ("AS name" = 2, "name" = 1), or 0 without an alias. */
  private static int aliasLength(List<IElementType> types, List<String> texts) {
    int n = types.size();
    if (n < 2 || !isName(types.get(n - 1), texts.get(n - 1))) return 0;
    if (types.get(n - 2) == IDENTIFIER && "AS".equalsIgnoreCase(texts.get(n - 2))) return n >= 3 ? 2 : 0;
    IElementType prev = types.get(n - 2);
    if (prev == DOT || prev == OP || prev == LPAREN || prev == COMMA) return 0;
    if (prev == IDENTIFIER && RESERVED.contains(texts.get(n - 2).toUpperCase(Locale.ROOT))
        && !"END".equalsIgnoreCase(texts.get(n - 2)) && !"NULL".equalsIgnoreCase(texts.get(n - 2))
        && !"TRUE".equalsIgnoreCase(texts.get(n - 2)) && !"FALSE".equalsIgnoreCase(texts.get(n - 2))) {
      return 0;
    }
    return 1;
  }

  private static boolean isName(IElementType type, String text) {
    if (type == QUOTED_IDENTIFIER) return true;
    return type == IDENTIFIER && !RESERVED.contains(text.toUpperCase(Locale.ROOT));
  }

  /** name { '.' name }. */
  private static boolean isColumnReference(List<IElementType> types, List<String> texts) {
    if (types.isEmpty() || types.size() % 2 == 0) return false;
    for (int i = 0; i < types.size(); i++) {
      if (i % 2 == 0 ? !isName(types.get(i), texts.get(i)) : types.get(i) != DOT) return false;
    }
    return true;
  }
}
