// Stand-in for IntelliJ IDEA: ColoredListCellRenderer (a list renderer made of styled fragments), written from the plugin's calls.
package com.intellij.ui;

import java.awt.Component;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import org.jetbrains.annotations.NotNull;

public abstract class ColoredListCellRenderer<T> extends SimpleColoredComponent implements ListCellRenderer<T> {
  protected ColoredListCellRenderer() {
  }

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
    clear();
    if (list != null) {
      setFont(list.getFont());
      setBackground(selected ? list.getSelectionBackground() : list.getBackground());
      setForeground(selected ? list.getSelectionForeground() : list.getForeground());
    }
    // The IDE class can paint a focus border from hasFocus, but this stub only passes hasFocus on
    // to customizeCellRenderer.
    customizeCellRenderer(list, value, index, selected, hasFocus);
    return this;
  }

  protected abstract void customizeCellRenderer(@NotNull JList<? extends T> list, T value, int index, boolean selected,
                                                boolean hasFocus);
}
