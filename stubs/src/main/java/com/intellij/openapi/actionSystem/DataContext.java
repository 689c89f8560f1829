// Stand-in for IntelliJ IDEA: DataContext (the data an action sees), written from the plugin's calls.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataContext {
  DataContext EMPTY_CONTEXT = dataId -> null;

  @Nullable Object getData(@NotNull @NonNls String dataId);

  @SuppressWarnings("unchecked")
  default <T> @Nullable T getData(@NotNull DataKey<T> key) {
    return (T) getData(key.getName());
  }
}
