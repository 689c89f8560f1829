/*
 * Combo box listing PSI enum constants by name, where a null entry in the list shows as a grayed
 * <None> option.
 */
package org.quanolin.intellij.community.wigdet.bc.ui.component;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.speedSearch.SpeedSearchUtil;

import java.util.List;

import javax.swing.JList;

import org.jetbrains.annotations.NotNull;

public class PsiEnumConstantComboBox extends ComboBox<PsiEnumConstant> {

  private static final int STANDARD_WIDTH = 200;

  private static final String NONE_OPTION_TEXT = "<None>";
  private final Module module;

  public PsiEnumConstantComboBox(
      Module module,
      List<PsiEnumConstant> suggestions
  ) {
    // The box starts with the default model from ComboBox's no-argument constructor, and this
    // model over the given list replaces it.
    CollectionComboBoxModel<PsiEnumConstant> model =
        new CollectionComboBoxModel<>(suggestions);
    this.module = module;
    setModel(model);
    setupRenderer();
    setSwingPopup(false);
    // Minimum and preferred width are both set to 200, so the layout does not shrink the box below
    // that.
    setMinimumAndPreferredWidth(STANDARD_WIDTH);
  }

  private void setupRenderer() {
    setRenderer(new ColoredListCellRenderer<PsiEnumConstant>() {
      @Override
      protected void customizeCellRenderer(@NotNull JList<? extends PsiEnumConstant> list, PsiEnumConstant value, int index, boolean selected, boolean hasFocus) {
        // Null is a valid entry, standing for no constant chosen.
        if (value == null) {
          append(NONE_OPTION_TEXT, SimpleTextAttributes.GRAYED_ATTRIBUTES);
        } else {
          String name = value.getName();
          // Marked as main text so speed search highlights matches in the constant name.
          append(name, SimpleTextAttributes.REGULAR_ATTRIBUTES, true);
        }
        SpeedSearchUtil.applySpeedSearchHighlighting(list, this, true, selected);
      }

    });
  }
}
