/*
 * Works like PanelWithTextAndInputAndSuggestion, a label, an input and a gray italic helper in a
 * GridBagLayout row, but items are shown and edited by fully qualified name. The helper slot is
 * meant for a SuggestionPanel from createSuggestion, which the constructor switches on with
 * setState(true) before layout. createComboBox keeps the chosen object while the editor text still
 * equals nameFunction of it, and returns the typed string once the text differs.
 */
package org.quanolin.intellij.community.wigdet.bc.ui.component;

import com.intellij.openapi.project.Project;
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
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import org.quanolin.intellij.community.wigdet.bc.BCInspection;
import org.jetbrains.annotations.NotNull;

public class PanelWithTextAndInputAndSuggestionElement extends PanelComponent {
  private static final int LABEL_WIDTH = 130;
  private static final int INPUT_WIDTH = 250;

  private final JComponent labelName;
  private final JComponent input;
  private final JComponent suggestion;
  private boolean state = false;

  public PanelWithTextAndInputAndSuggestionElement(
      JComponent labelName,
      JComponent component,
      JComponent labelHelper
  ) {
    super(new GridBagLayout(), new HashMap<>());
    this.labelName = labelName;
    this.suggestion = labelHelper;
    this.input = component;

    // Only a SuggestionPanel is switched on here; any other helper component is used as is.
    if (labelHelper instanceof SuggestionPanel sp) {
      sp.setState(true);
    }

    // labelHelper and suggestion are the same object, so the map ends with two entries, the helper
    // and the input. labelName has none, and getComponentState returns null for it.
    getState().put(labelHelper, new HashMap<>());
    getState().put(input, new HashMap<>());
    getState().put(suggestion, new HashMap<>());
    initializeLayout();
  }

  private void initializeLayout() {
    GridBagConstraints gbc = new GridBagConstraints();

    // Only the width is fixed at 130; the label keeps its preferred height.
    labelName.setPreferredSize(new Dimension(LABEL_WIDTH, labelName.getPreferredSize().height));
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = JBUI.insetsRight(8);
    add(labelName, gbc);

    // Constraints are reused, so gridy 0 and the right inset of 8 carry over to the input.
    gbc.gridx = 1;
    gbc.weightx = 1;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(input, gbc);
    input.setSize(new Dimension(INPUT_WIDTH, input.getPreferredSize().height));

    // weightx 1 and the WEST anchor carry over; fill NONE keeps the suggestion at its natural
    // width.
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.insets = JBUI.insets(2, 2, 0, 0);
    gbc.fill = GridBagConstraints.NONE;
    add(suggestion, gbc);

    suggestion.setForeground(JBColor.GRAY);
    // Italic and 2 points below the input's font size; for example, 13 becomes 11.
    suggestion.setFont(input.getFont().deriveFont(Font.ITALIC, input.getFont().getSize() - 2));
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
    return suggestion;
  }

  /**
   * Returns the same component as getLabelHelper.
   */
  public JComponent getSuggestion() {
    return suggestion;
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
   * data is copied into a new list for the model. Only PsiClass items get text in the dropdown,
   * using their qualified name. nameFunction must return that qualified name, or a picked class
   * comes back from getItem as a string.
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
    // value is not a model item; the editable box accepts it as the selection, and the editor
    // shows it as text.
    comboBox.setSelectedItem(value);

    comboBox.setRenderer(new ColoredListCellRenderer<T>() {
      @Override
      protected void customizeCellRenderer(@NotNull JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
        if (value instanceof PsiClass psiValue) {
          if (psiValue.getQualifiedName() != null) {
            append(psiValue.getQualifiedName());
          }
        }
        SpeedSearchUtil.applySpeedSearchHighlighting(list, this, false, selected);
      }
    });

    comboBox.setEditor(new BasicComboBoxEditor() {
      // Holds the last item given to setItem if it is of type clazz, otherwise null.
      private T currentItem;
      private Class<T> tClass = clazz;
      private Function<T, String> functionGetName = nameFunction;

      @SuppressWarnings("unchecked")
      @Override
      public Object getItem() {
        // Returns the stored object only while the text equals nameFunction of it. For example,
        // selecting com.x.Order and leaving the text gives the PsiClass back, while editing it to
        // com.x.Orders returns that string.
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
          text = psi.getQualifiedName();
        } else {
          super.setItem(item);
          // Other items show their string form, and null clears the editor.
          text = item == null ? "" : String.valueOf(item);
        }
        editor.setText(text);
      }
    });

    return comboBox;
  }

  /**
   * Builds the component meant for the helper slot; passing it to the constructor turns it on with
   * setState(true).
   */
  public static JComponent createSuggestion(Project project, String text, BCInspection.FixWithCreationBc.BcCreationMetaData metaData) {
    return new SuggestionPanel(project, text, metaData);
  }
}
