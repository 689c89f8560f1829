// Stand-in for IntelliJ IDEA: shadow of the jar's Iconable interface plus the ICON_FLAG_VISIBILITY constant the plugin reads.
package com.intellij.openapi.util;

import javax.swing.Icon;

public interface Iconable {
  int ICON_FLAG_VISIBILITY = 0x0001;

  Icon getIcon(int flags);
}
