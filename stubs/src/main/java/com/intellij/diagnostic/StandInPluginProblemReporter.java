// Stand-in for IntelliJ IDEA: the application's PluginProblemReporter (the core registers none, so
// PluginException.logPluginError, e.g. a failed document commit, ends in a NullPointerException that hides the
// message). The IDE names the plugin of the class; the stand-in has one plugin and reports without an id.
package com.intellij.diagnostic;

import com.intellij.mock.MockApplication;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StandInPluginProblemReporter implements PluginProblemReporter {

  public static void register(@NotNull MockApplication app) {
    app.registerService(PluginProblemReporter.class, new StandInPluginProblemReporter());
  }

  @Override
  public @NotNull PluginException createPluginExceptionByClass(@NotNull String errorMessage, @Nullable Throwable cause,
                                                               @NotNull Class<?> pluginClass) {
    return new PluginException(errorMessage, cause, null);
  }
}
