// Stand-in for IntelliJ IDEA: JBScrollPane (the IDE's JScrollPane), written from the plugin's calls.
package com.intellij.ui.components;

import java.awt.Component;
import javax.swing.JScrollPane;

public class JBScrollPane extends JScrollPane {
  public JBScrollPane() {
  }

  public JBScrollPane(Component view) {
    super(view);
  }

  public JBScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
    super(view, vsbPolicy, hsbPolicy);
  }
}
