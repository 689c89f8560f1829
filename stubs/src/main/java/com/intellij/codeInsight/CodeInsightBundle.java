// Stand-in for IntelliJ IDEA: messages of the code insight subsystem, written from the plugin's calls.
package com.intellij.codeInsight;

import java.text.MessageFormat;
import java.util.Map;

public final class CodeInsightBundle {
  private static final Map<String, String> MESSAGES = Map.of(
      "rename.file.fix", "Rename file"
  );

  private CodeInsightBundle() {
  }

  /** The message for the key with {0}.. filled in; an unknown key comes back as itself. */
  public static String message(String key, Object... params) {
    String pattern = MESSAGES.get(key);
    if (pattern == null) return key;
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
