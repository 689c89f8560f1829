// Stand-in for IntelliJ IDEA: DataKey (a typed key of a DataContext), written from the plugin's calls.
package com.intellij.openapi.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interns keys by name as IntelliJ does, but lacks its lookup from a DataProvider, so only a
 * DataContext can be read.
 */
public final class DataKey<T> {
  private static final Map<String, DataKey<?>> KEYS = new ConcurrentHashMap<>();
  private final String name;

  private DataKey(String name) {
    this.name = name;
  }

  @SuppressWarnings("unchecked")
  public static <T> @NotNull DataKey<T> create(@NotNull @NonNls String name) {
    return (DataKey<T>) KEYS.computeIfAbsent(name, DataKey::new);
  }

  public @NotNull String getName() {
    return name;
  }

  public boolean is(String dataId) {
    return name.equals(dataId);
  }

  @SuppressWarnings("unchecked")
  public @Nullable T getData(@NotNull DataContext dataContext) {
    return (T) dataContext.getData(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
