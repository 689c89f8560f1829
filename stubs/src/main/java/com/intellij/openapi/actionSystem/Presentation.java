// Stand-in for IntelliJ IDEA: Presentation (text, icon, enabled and visible state of an action), written from the plugin's calls.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/**
 * Stores text as given and notifies no one; IntelliJ's Presentation strips mnemonic markers such
 * as an underscore in setText and fires property change events.
 */
public final class Presentation {
  private String text;
  private String description;
  private Icon icon;
  private boolean enabled = true;
  private boolean visible = true;

  public Presentation() {
  }

  public Presentation(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isEnabledAndVisible() {
    return enabled && visible;
  }

  public void setEnabledAndVisible(boolean enabled) {
    this.enabled = enabled;
    this.visible = enabled;
  }

  public Presentation clone() {
    Presentation p = new Presentation(text);
    p.description = description;
    p.icon = icon;
    p.enabled = enabled;
    p.visible = visible;
    return p;
  }

  @Override
  public String toString() {
    return text + " (enabled=" + enabled + ", visible=" + visible + ")";
  }
}
