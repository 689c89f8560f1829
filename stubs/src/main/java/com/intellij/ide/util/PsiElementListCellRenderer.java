// Stand-in for IntelliJ IDEA: renders PSI elements in a chooser list, written from the plugin's calls.
package com.intellij.ide.util;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import java.awt.BorderLayout;
import java.awt.Component;

public abstract class PsiElementListCellRenderer<T extends PsiElement> extends JPanel implements ListCellRenderer<Object> {
  private final JLabel label = new JLabel();

  protected PsiElementListCellRenderer() {
    super(new BorderLayout());
    add(label, BorderLayout.CENTER);
  }

  public abstract String getElementText(T element);

  protected abstract @Nullable String getContainerText(T element, String name);

  protected abstract int getIconFlags();

  protected @Nullable Icon getIcon(PsiElement element) {
    try {
      return element.getIcon(getIconFlags());
    } catch (RuntimeException | LinkageError e) {
      return null;
    }
  }

  /** The row text: "elementText (containerText)". */
  @SuppressWarnings("unchecked")
  public @NotNull String render(@NotNull PsiElement element) {
    String name = getElementText((T) element);
    String container = getContainerText((T) element, name);
    return name + (container == null || container.isEmpty() ? "" : " (" + container + ")");
  }

  @Override
  public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    if (value instanceof PsiElement element && element.isValid()) {
      // One label holds "name (container)" in this stub, where IntelliJ's renderer draws the
      // container text beside the name in grey.
      label.setText(render(element));
      label.setIcon(getIcon(element));
    } else {
      label.setText(String.valueOf(value));
      label.setIcon(null);
    }
    return this;
  }
}
