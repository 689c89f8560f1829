// Stand-in for IntelliJ IDEA: identifier-to-words helper, written from the plugin's calls.
package com.intellij.psi.codeStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class NameUtil {

  private NameUtil() {
  }

  /**
   * Splits an identifier into words ("firstName" -> first, Name; "HTMLParser2" -> HTML, Parser, 2;
   * other characters such as '_' or ' ' only separate words), transforms each word and joins them
   * with the separator.
   */
  public static String splitWords(String text, char separator, Function<? super String, String> transformWord) {
    StringBuilder result = new StringBuilder();
    for (String word : words(text)) {
      if (result.length() > 0) result.append(separator);
      result.append(transformWord.apply(word));
    }
    return result.toString();
  }

  private static List<String> words(String text) {
    List<String> words = new ArrayList<>();
    int start = -1;
    for (int i = 0; i <= text.length(); i++) {
      char c = i < text.length() ? text.charAt(i) : ' ';
      if (!Character.isLetterOrDigit(c)) {
        if (start >= 0) words.add(text.substring(start, i));
        start = -1;
        continue;
      }
      if (start >= 0 && startsWord(text, i)) {
        words.add(text.substring(start, i));
        start = i;
      }
      if (start < 0) start = i;
    }
    return words;
  }

  /** Whether a new word begins at {@code i}, given that {@code i - 1} is a letter or digit. */
  private static boolean startsWord(String text, int i) {
    char prev = text.charAt(i - 1);
    char c = text.charAt(i);
    if (Character.isDigit(prev) != Character.isDigit(c)) return true;
    if (Character.isUpperCase(c)) {
      if (!Character.isUpperCase(prev)) return true;
      // the last capital of an abbreviation starts the next word: "HTMLParser" -> HTML, Parser
      return i + 1 < text.length() && Character.isLowerCase(text.charAt(i + 1));
    }
    return false;
  }
}
