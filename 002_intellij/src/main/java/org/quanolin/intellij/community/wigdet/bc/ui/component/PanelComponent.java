/*
 * Base for form rows laid out with GridBagLayout that expose a label, an input and a helper
 * component. It also holds a map from each component to that component's own key-value state.
 */
package org.quanolin.intellij.community.wigdet.bc.ui.component;

import java.awt.GridBagLayout;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class PanelComponent extends JPanel {
  private final Map<JComponent, Map<String, Object>> state;

  /**
   * Package-private, so only classes in this package can subclass it. The state map is kept as
   * given.
   */
  PanelComponent(GridBagLayout layout, Map<JComponent, Map<String, Object>> state) {
    super(layout);
    this.state = state;
  }

  public abstract JComponent getLabelName();

  public abstract JComponent getInputComponent();

  public abstract JComponent getLabelHelper();

  public abstract <T extends JComponent> T getTypedInputElement();

  public <T extends JComponent> T getTypedInputElement(Class<T> clazz) {
    return clazz.cast(getInputComponent());
  }

  public Map<JComponent, Map<String, Object>> getState() {
    return state;
  }

  public Map<String, Object> getComponentState(JComponent component) {
    // Returns null for a component that was never put into the map.
    return getState().get(component);
  }
}
