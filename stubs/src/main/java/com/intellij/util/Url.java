// Stand-in for IntelliJ IDEA: a URL as the IDE passes it around, written from the plugin's calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Url {
  @NotNull String getPath();

  boolean isInLocalFileSystem();

  @NotNull String toDecodedForm();

  @NotNull String toExternalForm();

  @Nullable String getScheme();

  @Nullable String getAuthority();

  @Nullable String getParameters();

  @NotNull Url trimParameters();
}
