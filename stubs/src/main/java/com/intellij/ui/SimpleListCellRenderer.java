// Stand-in for IntelliJ IDEA: SimpleListCellRenderer (a JLabel list renderer), written from the plugin's calls.
package com.intellij.ui;

import java.awt.Component;
import java.util.function.Function;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import org.jetbrains.annotations.NotNull;

public abstract class SimpleListCellRenderer<T> extends JLabel implements ListCellRenderer<T> {
  /** A renderer showing the text the function gives, or nullText for a null value. */
  public static <T> @NotNull SimpleListCellRenderer<T> create(@NotNull String nullText, @NotNull Function<? super T, String> getText) {
    return new SimpleListCellRenderer<>() {
      @Override
      public void customize(@NotNull JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
        setText(value == null ? nullText : getText.apply(value));
      }
    };
  }

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
    setIcon(null);
    setText(null);
    if (list != null) {
      setOpaque(true);
      setFont(list.getFont());
      setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
      setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
    }
    customize(list, value, index, isSelected, cellHasFocus);
    return this;
  }

  public abstract void customize(@NotNull JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus);
}
