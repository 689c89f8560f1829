// Stand-in for IntelliJ IDEA: JSON PSI helper statics (values, names, string unescaping).
package com.intellij.json.psi.impl;

import com.intellij.json.psi.*;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class JsonPsiImplUtils {

  /** The property's name: its first value child (a string literal or a bare identifier). */
  public static @NotNull JsonValue getNameElement(@NotNull JsonProperty property) {
    JsonValue name = PsiTreeUtil.getChildOfType(property, JsonValue.class);
    if (name == null) throw new IllegalStateException("property without a name: " + property.getText());
    return name;
  }

  /** The property's value: the value child after the name, or null while it is missing. */
  public static @Nullable JsonValue getValue(@NotNull JsonProperty property) {
    return PsiTreeUtil.getNextSiblingOfType(getNameElement(property), JsonValue.class);
  }

  public static @NotNull String getValue(@NotNull JsonStringLiteral literal) {
    String text = literal.getText();
    TextRange range = contentRange(text);
    StringBuilder out = new StringBuilder();
    decode(text.substring(range.getStartOffset(), range.getEndOffset()), out, null);
    return out.toString();
  }

  public static boolean getValue(@NotNull JsonBooleanLiteral literal) {
    return literal.textMatches("true");
  }

  public static double getValue(@NotNull JsonNumberLiteral literal) {
    // Text that does not parse gives NaN in this stub, unlike IntelliJ, where the
    // NumberFormatException of parseDouble escapes.
    try {
      return Double.parseDouble(literal.getText());
    } catch (NumberFormatException e) {
      return Double.NaN;
    }
  }

  public static boolean isPropertyName(@NotNull JsonStringLiteral literal) {
    PsiElement parent = literal.getParent();
    return parent instanceof JsonProperty && getNameElement((JsonProperty) parent) == literal;
  }

  /** The range between the quotes of a quoted text (an unterminated string has no closing quote). */
  public static @NotNull TextRange contentRange(@NotNull String text) {
    if (text.isEmpty()) return TextRange.EMPTY_RANGE;
    char q = text.charAt(0);
    if (q != '"' && q != '\'') return new TextRange(0, text.length());
    boolean closed = text.length() > 1 && text.charAt(text.length() - 1) == q && !endsWithEscape(text, text.length() - 1);
    return new TextRange(1, closed ? text.length() - 1 : text.length());
  }

  private static boolean endsWithEscape(String text, int quoteIndex) {
    int backslashes = 0;
    for (int i = quoteIndex - 1; i >= 1 && text.charAt(i) == '\\'; i--) backslashes++;
    return backslashes % 2 == 1;
  }

  public static @NotNull List<Pair<TextRange, String>> getTextFragments(@NotNull JsonStringLiteral literal) {
    String text = literal.getText();
    TextRange range = contentRange(text);
    List<Pair<TextRange, String>> result = new ArrayList<>();
    int i = range.getStartOffset();
    int plainStart = i;
    while (i < range.getEndOffset()) {
      if (text.charAt(i) == '\\') {
        if (i > plainStart) {
          result.add(Pair.create(new TextRange(plainStart, i), text.substring(plainStart, i)));
        }
        int end = escapeEnd(text, i, range.getEndOffset());
        StringBuilder decoded = new StringBuilder();
        decode(text.substring(i, end), decoded, null);
        result.add(Pair.create(new TextRange(i, end), decoded.toString()));
        i = end;
        plainStart = i;
      } else {
        i++;
      }
    }
    if (range.getEndOffset() > plainStart) {
      result.add(Pair.create(new TextRange(plainStart, range.getEndOffset()), text.substring(plainStart, range.getEndOffset())));
    }
    return result;
  }

  private static int escapeEnd(CharSequence s, int backslash, int limit) {
    if (backslash + 1 >= limit) return limit;
    if (s.charAt(backslash + 1) == 'u') {
      int end = backslash + 2;
      while (end < limit && end < backslash + 6 && isHex(s.charAt(end))) end++;
      return end;
    }
    return backslash + 2;
  }

  private static boolean isHex(char c) {
    return Character.digit(c, 16) >= 0;
  }

  /**
   * Decodes JSON escapes of {@code chars} into {@code out}. When {@code offsets} is given, it gets, for each
   * decoded char (and one past the end), its offset in {@code chars}; it must have room for chars.length()+1.
   * Returns false when an escape is malformed (the rest is still decoded leniently).
   */
  public static boolean decode(@NotNull CharSequence chars, @NotNull StringBuilder out, int @Nullable [] offsets) {
    boolean ok = true;
    int start = out.length();
    int i = 0;
    while (i < chars.length()) {
      if (offsets != null) offsets[out.length() - start] = i;
      char c = chars.charAt(i);
      if (c != '\\') {
        out.append(c);
        i++;
        continue;
      }
      if (i + 1 >= chars.length()) {
        out.append(c);
        ok = false;
        i++;
        continue;
      }
      char e = chars.charAt(i + 1);
      switch (e) {
        case '"', '\'', '\\', '/' -> out.append(e);
        case 'b' -> out.append('\b');
        case 'f' -> out.append('\f');
        case 'n' -> out.append('\n');
        case 'r' -> out.append('\r');
        case 't' -> out.append('\t');
        case 'u' -> {
          int end = escapeEnd(chars, i, chars.length());
          if (end - i == 6) {
            out.append((char) Integer.parseInt(chars.subSequence(i + 2, end).toString(), 16));
          } else {
            out.append(chars, i, end);
            ok = false;
          }
          i = end;
          continue;
        }
        default -> {
          out.append(e);
          ok = false;
        }
      }
      i += 2;
    }
    if (offsets != null) offsets[out.length() - start] = i;
    return ok;
  }

  /** Escapes text for a JSON string in the given quote char. */
  public static @NotNull String escape(@NotNull String text, char quote) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '\\' -> sb.append("\\\\");
        case '\n' -> sb.append("\\n");
        case '\r' -> sb.append("\\r");
        case '\t' -> sb.append("\\t");
        case '\b' -> sb.append("\\b");
        case '\f' -> sb.append("\\f");
        default -> {
          if (c == quote) sb.append('\\').append(c);
          else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
          else sb.append(c);
        }
      }
    }
    return sb.toString();
  }
}
