// Stand-in for IntelliJ IDEA: ComboBox (the IDE's JComboBox), written from the plugin's calls.
package com.intellij.openapi.ui;

import java.awt.Dimension;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
  private boolean swingPopup = true;
  private int minimumAndPreferredWidth = -1;

  public ComboBox() {
  }

  public ComboBox(ComboBoxModel<E> model) {
    super(model);
  }

  public ComboBox(E[] items) {
    super(items);
  }

  public ComboBox(int width) {
    setMinimumAndPreferredWidth(width);
  }

  public ComboBox(ComboBoxModel<E> model, int width) {
    super(model);
    setMinimumAndPreferredWidth(width);
  }

  /** The IDE chooses between a Swing popup and its own list popup; here the popup is always Swing's. */
  public void setSwingPopup(boolean isEnabled) {
    this.swingPopup = isEnabled;
  }

  public boolean isSwingPopup() {
    return swingPopup;
  }

  public void setMinimumAndPreferredWidth(int width) {
    this.minimumAndPreferredWidth = width;
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    return minimumAndPreferredWidth > 0 && !isPreferredSizeSet() ? new Dimension(minimumAndPreferredWidth, d.height) : d;
  }

  @Override
  public Dimension getMinimumSize() {
    Dimension d = super.getMinimumSize();
    return minimumAndPreferredWidth > 0 && !isMinimumSizeSet() ? new Dimension(minimumAndPreferredWidth, d.height) : d;
  }
}
