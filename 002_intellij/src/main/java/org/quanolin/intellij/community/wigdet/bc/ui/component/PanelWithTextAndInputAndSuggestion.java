/*
 * Lays out one form row: a fixed-width label on the left, an input stretching to the right, and a
 * small gray italic helper under the input. Each of the three components gets an empty state map,
 * so getComponentState returns a map for all of them. createComboBox builds an editable combo box
 * that shows PsiClass items by simple name. Its editor returns the chosen object while the text
 * still matches and the typed string once the user edits it.
 */
package org.quanolin.intellij.community.wigdet.bc.ui.component;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.psi.PsiClass;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.JBColor;
import com.intellij.ui.MutableCollectionComboBoxModel;
import com.intellij.ui.speedSearch.SpeedSearchUtil;
import com.intellij.util.ui.JBUI;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import org.jetbrains.annotations.NotNull;

public class PanelWithTextAndInputAndSuggestion extends PanelComponent {
  private static final int LABEL_WIDTH = 130;
  private static final int INPUT_WIDTH = 250;

  private final JComponent labelName;
  private final JComponent input;
  private final JComponent labelHelper;

  public PanelWithTextAndInputAndSuggestion(
      JComponent labelName,
      JComponent component,
      JComponent labelHelper
  ) {
    super(new GridBagLayout(), new HashMap<>());
    this.labelName = labelName;
    this.labelHelper = labelHelper;
    this.input = component;
    // Registered before layout so every component has a state map from the start.
    getState().put(input, new HashMap<>());
    getState().put(labelHelper, new HashMap<>());
    getState().put(labelName, new HashMap<>());
    initializeLayout();
  }

  private void initializeLayout() {
    GridBagConstraints gbc = new GridBagConstraints();

    // Only the width is fixed at 130; the label keeps its own preferred height.
    labelName.setPreferredSize(new Dimension(LABEL_WIDTH, labelName.getPreferredSize().height));
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = JBUI.insetsRight(8);
    add(labelName, gbc);

    // The same constraints object is reused, so gridy stays 0 and the right inset of 8 carries
    // over to the input.
    gbc.gridx = 1;
    gbc.weightx = 1;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(input, gbc);

    input.setSize(new Dimension(INPUT_WIDTH, input.getPreferredSize().height));

    // weightx 1 and the WEST anchor carry over from the input; fill is reset so the helper keeps
    // its natural width.
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.insets = JBUI.insets(2, 2, 0, 0);
    gbc.fill = GridBagConstraints.NONE;
    add(labelHelper, gbc);

    labelHelper.setForeground(JBColor.GRAY);
    // The helper font is derived from the input's font, italic and 2 points smaller; for example,
    // 13 becomes 11.
    labelHelper.setFont(input.getFont().deriveFont(Font.ITALIC, input.getFont().getSize() - 2));
  }

  @Override
  public JComponent getLabelName() {
    return labelName;
  }

  @Override
  public JComponent getInputComponent() {
    return input;
  }

  @Override
  public JComponent getLabelHelper() {
    return labelHelper;
  }

  @Override
  public Map<JComponent, Map<String, Object>> getState() {
    return super.getState();
  }

  @Override
  public <T extends JComponent> T getTypedInputElement(Class<T> clazz) {
    return clazz.cast(getInputComponent());
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends JComponent> T getTypedInputElement() {
    return (T) getInputComponent();
  }

  /**
   * data is copied into a new list for the model. Only PsiClass items get text in the dropdown;
   * other types render blank. For a selection to come back as an object, nameFunction must return
   * the same text setItem writes, here the simple class name.
   */
  public static <T> ComboBox<T> createComboBox(
      Collection<T> data,
      String value,
      Class<T> clazz,
      Function<T, String> nameFunction
  ) {
    ComboBox<T> comboBox = new ComboBox<>(new MutableCollectionComboBoxModel<>(new ArrayList<>(data)));
    comboBox.setSwingPopup(false);
    comboBox.setPreferredSize(new Dimension(INPUT_WIDTH, comboBox.getPreferredSize().height));
    comboBox.setEditable(true);
    // value is a String, not a model item. On an editable box it still becomes the selection, and
    // the editor shows it as text.
    comboBox.setSelectedItem(value);

    comboBox.setRenderer(new ColoredListCellRenderer<T>() {
      @Override
      protected void customizeCellRenderer(@NotNull JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
        if (value instanceof PsiClass psiValue) {
          if (psiValue.getName() != null) {
            append(psiValue.getName());
          }
        }
        SpeedSearchUtil.applySpeedSearchHighlighting(list, this, true, selected);
      }
    });

    comboBox.setEditor(new BasicComboBoxEditor() {
      // Remembers the last item given to setItem if it is of type clazz, otherwise null.
      private T currentItem;
      private Class<T> tClass = clazz;
      private Function<T, String> functionGetName = nameFunction;

      @SuppressWarnings("unchecked")
      @Override
      public Object getItem() {
        // Returns the remembered object only while the editor text equals its name from
        // nameFunction. For example, after picking class Order the text is Order and the PsiClass
        // comes back; typing Orders returns the string Orders.
        String editorText = editor.getText();

        if (tClass.isInstance(currentItem)
            && editorText.equals(functionGetName.apply(currentItem))) {
          return currentItem;
        }

        return editorText;
      }

      @SuppressWarnings("unchecked")
      @Override
      public void setItem(Object item) {
        if (tClass.isInstance(item)) {
          currentItem = (T) item;
        } else {
          currentItem = null;
        }

        String text;
        if (item instanceof PsiClass psi) {
          super.setItem(psi);
          text = psi.getName();
        } else {
          super.setItem(item);
          // Other items show their string form, and null gives an empty editor.
          text = item == null ? "" : String.valueOf(item);
        }
        editor.setText(text);
      }
    });

    return comboBox;
  }
}
