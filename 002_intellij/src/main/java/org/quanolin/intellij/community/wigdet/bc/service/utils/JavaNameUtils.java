package org.quanolin.intellij.community.wigdet.bc.service.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Splits fully qualified Java names into package and simple name, and turns bc names into Java
 * names. The results go into template properties, which reject null, so these methods never return
 * null.
 */
public class JavaNameUtils {

  private JavaNameUtils() {
  }

  /**
   * Returns the part after the last dot, or the whole text when there is no dot. For example,
   * "a.b.ClientService" gives "ClientService". A null input gives "".
   */
  @NotNull
  public static String getNameFromFQN(@Nullable String fqn) {
    if (fqn == null) {
      return "";
    }
    return fqn.substring(fqn.lastIndexOf('.') + 1);
  }

  /**
   * Returns the part before the last dot, or "" when there is no dot. For example,
   * "a.b.ClientService" gives "a.b". A null input gives "".
   */
  @NotNull
  public static String getPackageFromFQN(@Nullable String fqn) {
    if (fqn == null) {
      return "";
    }
    int lastDot = fqn.lastIndexOf('.');
    return lastDot < 0 ? "" : fqn.substring(0, lastDot);
  }

  /**
   * Turns a bc name into a lower camel case Java name. Every character that cannot be part of a
   * Java name separates words, and each word after the first starts with a capital letter. For
   * example, "client-list" and "client_list" give "clientList", and "clientList" stays as it is.
   */
  @NotNull
  public static String convertToCamelCase(@Nullable String name) {
    if (name == null) {
      return "";
    }
    String[] words = Arrays.stream(name.split("[^A-Za-z0-9]+"))
        .filter(w -> !w.isEmpty())
        .toArray(String[]::new);
    if (words.length == 0) {
      return "";
    }
    String first = words[0].substring(0, 1).toLowerCase() + words[0].substring(1);
    return first + Arrays.stream(words)
        .skip(1)
        .map(w -> w.substring(0, 1).toUpperCase() + w.substring(1))
        .collect(Collectors.joining());
  }
}
