// Stand-in for IntelliJ IDEA: WindowManager (the IDE frames), written from the plugin's calls.
// The stand-in IDE has no project frame, so getFrame gives null.
package com.intellij.openapi.wm;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import javax.swing.JFrame;
import org.jetbrains.annotations.Nullable;

public class WindowManager {
  public static WindowManager getInstance() {
    return ApplicationManager.getApplication().getService(WindowManager.class);
  }

  public @Nullable JFrame getFrame(@Nullable Project project) {
    return null;
  }
}
