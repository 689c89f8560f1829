// Stand-in for IntelliJ IDEA: AllIcons (the platform's icons), written from the plugin's calls. Blank 16x16 icons.
package com.intellij.icons;

import javax.swing.Icon;
import standin.ide.ui.BlankIcon;

/**
 * Only the icons the plugin uses are defined here, whereas the platform's AllIcons has many more
 * in each group.
 */
public final class AllIcons {
  private AllIcons() {
  }

  private static Icon icon(String name) {
    return new BlankIcon(16, 16, "AllIcons." + name);
  }

  public static final class FileTypes {
    public static final Icon Json = icon("FileTypes.Json");
  }

  public static final class General {
    public static final Icon Warning = icon("General.Warning");
  }

  public static final class Nodes {
    public static final Icon Method = icon("Nodes.Method");
    public static final Icon Servlet = icon("Nodes.Servlet");
    public static final Icon Weblistener = icon("Nodes.Weblistener");
  }

  public static final class Providers {
    public static final Icon Postgresql = icon("Providers.Postgresql");
  }

  public static final class RunConfigurations {
    public static final class TestState {
      public static final Icon Run = icon("RunConfigurations.TestState.Run");
    }
  }
}
