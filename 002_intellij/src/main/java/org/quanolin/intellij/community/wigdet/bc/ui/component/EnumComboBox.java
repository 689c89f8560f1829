/*
 * Combo box over enum constants that shows each constant by its getName label rather than its enum
 * name, with speed-search highlighting in the list.
 */
package org.quanolin.intellij.community.wigdet.bc.ui.component;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.speedSearch.SpeedSearchUtil;

import java.util.Collection;

import javax.swing.JList;

import org.quanolin.intellij.community.wigdet.bc.common.UiNamedComponent;
import org.jetbrains.annotations.NotNull;

public class EnumComboBox<T extends Enum<T> & UiNamedComponent> extends ComboBox<T> {
  public EnumComboBox(Collection<T> items) {
    super(toArray(items));
    // Uses the platform's own popup rather than the plain Swing one.
    setSwingPopup(false);
    setupRenderer();
  }

  private void setupRenderer() {
    setRenderer(new ColoredListCellRenderer<>() {
      @Override
      protected void customizeCellRenderer(@NotNull JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {

        String name = value.getName();
        append(name);
        SpeedSearchUtil.applySpeedSearchHighlighting(list, this, true, selected);
      }

    });
  }

  @SuppressWarnings("unchecked")
  private static <E extends Enum<E>> E[] toArray(Collection<E> items) {
    return (E[]) items.toArray(new Enum[items.size()]);
  }

}
