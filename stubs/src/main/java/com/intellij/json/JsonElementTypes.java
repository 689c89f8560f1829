// Stand-in for IntelliJ IDEA: JSON token and element types, written from the plugin's calls.
package com.intellij.json;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

public interface JsonElementTypes {
  // tokens
  IElementType L_CURLY = new JsonTokenType("{");
  IElementType R_CURLY = new JsonTokenType("}");
  IElementType L_BRACKET = new JsonTokenType("[");
  IElementType R_BRACKET = new JsonTokenType("]");
  IElementType COMMA = new JsonTokenType(",");
  IElementType COLON = new JsonTokenType(":");
  IElementType DOUBLE_QUOTED_STRING = new JsonTokenType("DOUBLE_QUOTED_STRING");
  IElementType SINGLE_QUOTED_STRING = new JsonTokenType("SINGLE_QUOTED_STRING");
  IElementType NUMBER = new JsonTokenType("NUMBER");
  IElementType TRUE = new JsonTokenType("true");
  IElementType FALSE = new JsonTokenType("false");
  IElementType NULL = new JsonTokenType("null");
  IElementType IDENTIFIER = new JsonTokenType("IDENTIFIER");
  IElementType LINE_COMMENT = new JsonTokenType("LINE_COMMENT");
  IElementType BLOCK_COMMENT = new JsonTokenType("BLOCK_COMMENT");

  // composite elements
  IElementType OBJECT = new JsonElementType("OBJECT");
  IElementType ARRAY = new JsonElementType("ARRAY");
  IElementType PROPERTY = new JsonElementType("PROPERTY");
  IElementType STRING_LITERAL = new JsonElementType("STRING_LITERAL");
  IElementType NUMBER_LITERAL = new JsonElementType("NUMBER_LITERAL");
  IElementType BOOLEAN_LITERAL = new JsonElementType("BOOLEAN_LITERAL");
  IElementType NULL_LITERAL = new JsonElementType("NULL_LITERAL");
  IElementType REFERENCE_EXPRESSION = new JsonElementType("REFERENCE_EXPRESSION");

  IFileElementType FILE = new IFileElementType("JSON_FILE", JsonLanguage.INSTANCE);

  TokenSet STRINGS = TokenSet.create(DOUBLE_QUOTED_STRING, SINGLE_QUOTED_STRING);
  TokenSet COMMENTS = TokenSet.create(LINE_COMMENT, BLOCK_COMMENT);

  class JsonTokenType extends IElementType {
    public JsonTokenType(String debugName) {
      super(debugName, JsonLanguage.INSTANCE);
    }
  }

  class JsonElementType extends IElementType {
    public JsonElementType(String debugName) {
      super(debugName, JsonLanguage.INSTANCE);
    }
  }
}
