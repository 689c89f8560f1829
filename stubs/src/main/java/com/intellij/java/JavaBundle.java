// Stand-in for IntelliJ IDEA: messages of the Java support, written from the plugin's calls.
package com.intellij.java;

import java.text.MessageFormat;
import java.util.Map;

public final class JavaBundle {
  private static final Map<String, String> MESSAGES = Map.of(
      "title.cannot.create.class", "Cannot Create Class",
      "notification.navigation.to.overriding.methods", "Navigation to overriding methods is not available while indexing"
  );

  private JavaBundle() {
  }

  /** The message for the key with {0}.. filled in; an unknown key comes back as itself. */
  public static String message(String key, Object... params) {
    String pattern = MESSAGES.get(key);
    if (pattern == null) return key;
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
