// Stand-in for IntelliJ IDEA: com.intellij.util.PlatformIcons (icons of PSI element kinds), written from the plugin's calls. Blank icons.
package com.intellij.util;

import javax.swing.Icon;
import standin.ide.ui.BlankIcon;

public interface PlatformIcons {
  Icon ENUM_ICON = new BlankIcon(16, 16, "PlatformIcons.ENUM_ICON");
  Icon CLASS_ICON = new BlankIcon(16, 16, "PlatformIcons.CLASS_ICON");
  Icon FIELD_ICON = new BlankIcon(16, 16, "PlatformIcons.FIELD_ICON");
  Icon METHOD_ICON = new BlankIcon(16, 16, "PlatformIcons.METHOD_ICON");
}
