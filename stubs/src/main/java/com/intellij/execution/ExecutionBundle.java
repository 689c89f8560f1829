// Stand-in for IntelliJ IDEA: messages of the execution subsystem, written from the plugin's calls.
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;
import java.util.Map;

public final class ExecutionBundle {
  private static final Map<String, String> MESSAGES = Map.of(
      "run.line.marker.name", "Run line marker"
  );

  private ExecutionBundle() {
  }

  /** The message for the key with {0}.. filled in; an unknown key comes back as itself. */
  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    String pattern = MESSAGES.get(key);
    if (pattern == null) {
      return key;
    }
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
