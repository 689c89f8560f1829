// Stand-in for IntelliJ IDEA: an error-tolerant JSON parser over PsiBuilder markers.
package com.intellij.json;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

import static com.intellij.json.JsonElementTypes.*;

public class JsonParser implements PsiParser {

  @Override
  public @NotNull ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder b) {
    PsiBuilder.Marker file = b.mark();
    while (!b.eof()) {
      if (isValueStart(b.getTokenType())) {
        parseValue(b);
      } else {
        errorToken(b, "value expected");
      }
    }
    file.done(root);
    return b.getTreeBuilt();
  }

  private static boolean isValueStart(IElementType t) {
    return t == L_CURLY || t == L_BRACKET || STRINGS.contains(t) || t == NUMBER
        || t == TRUE || t == FALSE || t == NULL || t == IDENTIFIER;
  }

  private static boolean isPropertyStart(IElementType t) {
    return STRINGS.contains(t) || t == IDENTIFIER || t == NUMBER;
  }

  /** Wraps the current token into an error element and moves past it. */
  private static void errorToken(PsiBuilder b, String message) {
    PsiBuilder.Marker m = b.mark();
    b.advanceLexer();
    m.error(message);
  }

  static void parseValue(PsiBuilder b) {
    IElementType t = b.getTokenType();
    if (t == L_CURLY) {
      parseObject(b);
    } else if (t == L_BRACKET) {
      parseArray(b);
    } else if (STRINGS.contains(t)) {
      literal(b, STRING_LITERAL);
    } else if (t == NUMBER) {
      literal(b, NUMBER_LITERAL);
    } else if (t == TRUE || t == FALSE) {
      literal(b, BOOLEAN_LITERAL);
    } else if (t == NULL) {
      literal(b, NULL_LITERAL);
    } else if (t == IDENTIFIER) {
      literal(b, REFERENCE_EXPRESSION);
    } else {
      b.error("value expected");
    }
  }

  private static void literal(PsiBuilder b, IElementType type) {
    PsiBuilder.Marker m = b.mark();
    b.advanceLexer();
    m.done(type);
  }

  private static void parseObject(PsiBuilder b) {
    PsiBuilder.Marker m = b.mark();
    b.advanceLexer(); // {
    boolean needComma = false;
    while (true) {
      IElementType t = b.getTokenType();
      if (t == R_CURLY) {
        b.advanceLexer();
        break;
      }
      if (t == null || t == R_BRACKET) {
        b.error("'}' expected");
        break;
      }
      if (t == COMMA) {
        if (!needComma) b.error("property expected");
        b.advanceLexer();
        needComma = false;
        continue;
      }
      if (isPropertyStart(t)) {
        if (needComma) b.error("',' expected");
        parseProperty(b);
        needComma = true;
        continue;
      }
      if (t == L_CURLY || t == L_BRACKET) {
        // a value where a property belongs: keep it, marked as an error
        PsiBuilder.Marker err = b.mark();
        parseValue(b);
        err.error("property expected");
        needComma = true;
        continue;
      }
      errorToken(b, "property expected");
    }
    m.done(OBJECT);
  }

  private static void parseProperty(PsiBuilder b) {
    PsiBuilder.Marker m = b.mark();
    IElementType t = b.getTokenType();
    if (STRINGS.contains(t)) {
      literal(b, STRING_LITERAL);
    } else if (t == NUMBER) {
      literal(b, NUMBER_LITERAL);
    } else {
      literal(b, REFERENCE_EXPRESSION);
    }
    if (b.getTokenType() == COLON) {
      b.advanceLexer();
      if (isValueStart(b.getTokenType())) {
        parseValue(b);
      } else {
        b.error("value expected");
      }
    } else {
      b.error("':' expected");
    }
    m.done(PROPERTY);
  }

  private static void parseArray(PsiBuilder b) {
    PsiBuilder.Marker m = b.mark();
    b.advanceLexer(); // [
    boolean needComma = false;
    while (true) {
      IElementType t = b.getTokenType();
      if (t == R_BRACKET) {
        b.advanceLexer();
        break;
      }
      if (t == null || t == R_CURLY) {
        b.error("']' expected");
        break;
      }
      if (t == COMMA) {
        if (!needComma) b.error("value expected");
        b.advanceLexer();
        needComma = false;
        continue;
      }
      if (isValueStart(t)) {
        if (needComma) b.error("',' expected");
        parseValue(b);
        needComma = true;
        continue;
      }
      errorToken(b, "value expected");
    }
    m.done(ARRAY);
  }
}
