// Stand-in for IntelliJ IDEA: IconLoader (loads icons from resources), written from the plugin's calls.
// The resource must exist (a missing icon file throws); the icon itself is a blank 16x16 (not painted).
package com.intellij.openapi.util;

import java.net.URL;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import standin.ide.ui.BlankIcon;

public final class IconLoader {
  private IconLoader() {
  }

  public static @NotNull Icon getIcon(@NotNull String path, @NotNull Class<?> aClass) {
    ClassLoader loader = aClass.getClassLoader();
    String resource = path.startsWith("/") ? path.substring(1) : path;
    URL url = loader != null ? loader.getResource(resource) : ClassLoader.getSystemResource(resource);
    if (url == null) {
      url = aClass.getResource(path);
    }
    if (url == null) {
      throw new IllegalStateException("Icon cannot be found in '" + path + "', class '" + aClass.getName() + "'");
    }
    return new BlankIcon(16, 16, path);
  }

  public static @NotNull Icon getIcon(@NotNull String path, @NotNull ClassLoader classLoader) {
    String resource = path.startsWith("/") ? path.substring(1) : path;
    if (classLoader.getResource(resource) == null) {
      throw new IllegalStateException("Icon cannot be found in '" + path + "'");
    }
    return new BlankIcon(16, 16, path);
  }
}
