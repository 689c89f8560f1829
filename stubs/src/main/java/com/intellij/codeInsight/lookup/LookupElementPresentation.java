// Stand-in for IntelliJ IDEA: how a completion item is shown (texts, icon), written from the plugin's calls.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public class LookupElementPresentation {
  private String itemText;
  private String tailText;
  private boolean tailGrayed;
  private String typeText;
  private boolean typeGrayed;
  private Icon icon;
  private Icon typeIcon;
  private boolean itemTextBold;
  private boolean strikeout;

  public LookupElementPresentation() {
  }

  public void setItemText(@Nullable String text) {
    itemText = text;
  }

  public @Nullable String getItemText() {
    return itemText;
  }

  public void setTailText(@Nullable String text) {
    setTailText(text, false);
  }

  public void setTailText(@Nullable String text, boolean grayed) {
    tailText = text;
    tailGrayed = grayed;
  }

  public void appendTailText(@Nullable String text, boolean grayed) {
    if (text == null || text.isEmpty()) {
      return;
    }
    tailText = tailText == null ? text : tailText + text;
    // The tail keeps one grayed flag, taken from the last non-empty part appended, so appending a
    // plain part after a grayed one un-grays the whole tail; IntelliJ IDEA instead keeps a grayed
    // flag for each tail fragment.
    tailGrayed = grayed;
  }

  public @Nullable String getTailText() {
    return tailText;
  }

  public boolean isTailGrayed() {
    return tailGrayed;
  }

  public void setTypeText(@Nullable String text) {
    typeText = text;
  }

  public void setTypeText(@Nullable String text, @Nullable Icon icon) {
    typeText = text;
    typeIcon = icon;
  }

  public @Nullable String getTypeText() {
    return typeText;
  }

  public @Nullable Icon getTypeIcon() {
    return typeIcon;
  }

  public void setTypeGrayed(boolean grayed) {
    typeGrayed = grayed;
  }

  public boolean isTypeGrayed() {
    return typeGrayed;
  }

  public void setIcon(@Nullable Icon icon) {
    this.icon = icon;
  }

  public @Nullable Icon getIcon() {
    return icon;
  }

  public void setItemTextBold(boolean bold) {
    itemTextBold = bold;
  }

  public boolean isItemTextBold() {
    return itemTextBold;
  }

  public void setStrikeout(boolean strikeout) {
    this.strikeout = strikeout;
  }

  public boolean isStrikeout() {
    return strikeout;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(String.valueOf(itemText));
    if (tailText != null) {
      sb.append(tailText);
    }
    if (typeText != null) {
      sb.append("  : ").append(typeText);
    }
    return sb.toString();
  }
}
