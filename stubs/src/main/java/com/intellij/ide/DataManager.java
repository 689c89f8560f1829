// Stand-in for IntelliJ IDEA: DataManager (gives the DataContext of the focused component), written from the plugin's calls.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import java.awt.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;

public abstract class DataManager {
  public static DataManager getInstance() {
    return ApplicationManager.getApplication().getService(DataManager.class);
  }

  /** The context of the focused component. */
  public abstract @NotNull DataContext getDataContext();

  public abstract @NotNull DataContext getDataContext(@Nullable Component component);

  public abstract @NotNull Promise<DataContext> getDataContextFromFocusAsync();
}
