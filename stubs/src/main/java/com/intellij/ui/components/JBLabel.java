// Stand-in for IntelliJ IDEA: JBLabel (the IDE's JLabel), written from the plugin's calls.
package com.intellij.ui.components;

import javax.swing.Icon;
import javax.swing.JLabel;

public class JBLabel extends JLabel {
  private boolean copyable;

  public JBLabel() {
  }

  public JBLabel(String text) {
    super(text);
  }

  public JBLabel(Icon icon) {
    super(icon);
  }

  public JBLabel(String text, Icon icon, int horizontalAlignment) {
    super(text, icon, horizontalAlignment);
  }

  /** In the IDE a copyable label lets the user select its text; here it is only remembered. */
  public JBLabel setCopyable(boolean copyable) {
    this.copyable = copyable;
    return this;
  }

  public boolean isCopyable() {
    return copyable;
  }
}
