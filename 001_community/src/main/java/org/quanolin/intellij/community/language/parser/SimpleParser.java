/*
 * Builds the PSI tree for a Simple language file using the static helpers imported from
 * SimpleParserUtil. parseLight wraps the whole input in a root section and calls simpleFile, which
 * repeatedly parses items until one fails or consumes nothing. Each item is a property, a COMMENT
 * token or a CRLF token. A property has two forms: an optional key, a separator and an optional
 * value, or a key on its own.
 */
package org.quanolin.intellij.community.language.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LightPsiParser;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilder.Marker;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;

import static org.quanolin.intellij.community.language.parser.SimpleParserUtil.*;
import static org.quanolin.intellij.community.language.psi.SimpleTypes.*;

public class SimpleParser implements PsiParser, LightPsiParser {

  static boolean parse_root_(IElementType t,
      PsiBuilder b, int l) {
    return simpleFile(b, l + 1);
  }

  /* ********************************************************** */
  // property|COMMENT|CRLF
  static boolean item_(PsiBuilder b, int l) {
    // Each rule first checks recursion depth via the guard and fails if it rejects the level l.
    if (!recursion_guard_(b, l, "item_")) {
      return false;
    }
    boolean r;
    // Alternatives are tried in order, so a token that can begin a property is parsed as one
    // before the single-token alternatives are tried.
    r = property(b, l + 1);
    if (!r) {
      r = consumeToken(b, COMMENT);
    }
    if (!r) {
      r = consumeToken(b, CRLF);
    }
    return r;
  }

  /* ********************************************************** */
  // (KEY? SEPARATOR VALUE?) | KEY
  public static boolean property(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "property")) {
      return false;
    }
    // Fails fast unless the next token is KEY or SEPARATOR, which are the only tokens a property
    // can start with.
    if (!nextTokenIs(b, "<property>", KEY, SEPARATOR)) {
      return false;
    }
    // Opens a section that becomes a PROPERTY node when r is true.
    Marker m = enter_section_(b, l, _NONE_, PROPERTY, "<property>");
    boolean r;
    // The separator form is tried first; if KEY is present but no SEPARATOR follows, r is false
    // and the bare KEY alternative is tried next.
    r = property_0(b, l + 1);
    if (!r) {
      r = consumeToken(b, KEY);
    }
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // KEY? SEPARATOR VALUE?
  private static boolean property_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "property_0")) {
      return false;
    }
    Marker m = enter_section_(b);
    boolean r = property_0_0(b, l + 1);
    // Each later step runs only while r is still true, so a missing SEPARATOR fails the whole
    // sequence.
    r = r && consumeToken(b, SEPARATOR);
    r = r && property_0_2(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // KEY?
  private static boolean property_0_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "property_0_0")) {
      return false;
    }
    // The result is ignored and true is returned, so a missing KEY never fails the sequence, which
    // lets a line begin with the separator.
    consumeToken(b, KEY);
    return true;
  }

  // VALUE?
  private static boolean property_0_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "property_0_2")) {
      return false;
    }
    // VALUE is optional in the same way, so a key and separator with nothing after them is still a
    // property.
    consumeToken(b, VALUE);
    return true;
  }

  /* ********************************************************** */
  // item_*
  static boolean simpleFile(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "simpleFile")) {
      return false;
    }
    // c records where each pass starts so the guard below can tell whether the item moved the
    // builder forward.
    int c = current_position_(b);
    while (true) {
      if (!item_(b, l + 1)) {
        break;
      }
      // Stops the loop when an item succeeded without advancing, so it cannot spin forever at one
      // position.
      if (!empty_element_parsed_guard_(b, "simpleFile", c)) {
        break;
      }
      c = current_position_(b);
    }
    // Always succeeds, even when no item matched, so an empty file parses as an empty root.
    return true;
  }

  @Override
  public ASTNode parse(IElementType t,
      PsiBuilder b) {
    // Builds the tree into the builder; getTreeBuilt then returns its root.
    parseLight(t, b);
    return b.getTreeBuilt();
  }

  @Override
  public void parseLight(IElementType t, PsiBuilder b) {
    boolean r;
    b = adapt_builder_(t, b, this, null);
    Marker m = enter_section_(b, 0, _COLLAPSE_, null);
    r = parse_root_(t, b);
    // Closes the root section with element type t and the result of parse_root_.
    exit_section_(b, 0, m, t, r, true, TRUE_CONDITION);
  }

  protected boolean parse_root_(IElementType t,
      PsiBuilder b) {
    return parse_root_(t, b, 0);
  }

}
