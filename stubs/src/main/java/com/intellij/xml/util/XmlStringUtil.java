// Stand-in for IntelliJ IDEA: XmlStringUtil (HTML/XML text helpers), written from the plugin's calls.
package com.intellij.xml.util;

import org.jetbrains.annotations.NotNull;

public final class XmlStringUtil {
  private XmlStringUtil() {
  }

  /** Escapes &amp;, &lt;, &gt;, quotes; null gives "". */
  public static @NotNull String escapeString(String str) {
    if (str == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(str.length());
    for (char c : str.toCharArray()) {
      switch (c) {
        case '&' -> sb.append("&amp;");
        case '<' -> sb.append("&lt;");
        case '>' -> sb.append("&gt;");
        case '"' -> sb.append("&quot;");
        case '\'' -> sb.append("&#39;");
        default -> sb.append(c);
      }
    }
    return sb.toString();
  }

  public static @NotNull String wrapInHtml(@NotNull CharSequence result) {
    return "<html>" + result + "</html>";
  }
}
