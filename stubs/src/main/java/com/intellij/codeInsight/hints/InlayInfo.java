// Stand-in for IntelliJ IDEA: one inline parameter hint (text at an offset), written from the plugin's calls.
package com.intellij.codeInsight.hints;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

public final class InlayInfo {
  private final String text;
  private final int offset;
  private final boolean showOnlyIfExistedBefore;
  private final boolean filterByBlacklist;
  private final boolean relatesToPrecedingText;
  private final HintWidthAdjustment widthAdjustment;

  public InlayInfo(@NotNull String text, int offset, boolean isShowOnlyIfExistedBefore, boolean isFilterByBlacklist,
                   boolean relatesToPrecedingText, @Nullable HintWidthAdjustment widthAdjustment) {
    this.text = text;
    this.offset = offset;
    this.showOnlyIfExistedBefore = isShowOnlyIfExistedBefore;
    this.filterByBlacklist = isFilterByBlacklist;
    this.relatesToPrecedingText = relatesToPrecedingText;
    this.widthAdjustment = widthAdjustment;
  }

  public InlayInfo(@NotNull String text, int offset, boolean isShowOnlyIfExistedBefore, boolean isFilterByBlacklist,
                   boolean relatesToPrecedingText) {
    this(text, offset, isShowOnlyIfExistedBefore, isFilterByBlacklist, relatesToPrecedingText, null);
  }

  public InlayInfo(@NotNull String text, int offset) {
    this(text, offset, false, true, false, null);
  }

  public @NotNull String getText() {
    return text;
  }

  public int getOffset() {
    return offset;
  }

  public boolean isShowOnlyIfExistedBefore() {
    return showOnlyIfExistedBefore;
  }

  public boolean isFilterByBlacklist() {
    return filterByBlacklist;
  }

  public boolean getRelatesToPrecedingText() {
    return relatesToPrecedingText;
  }

  public @Nullable HintWidthAdjustment getWidthAdjustment() {
    return widthAdjustment;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof InlayInfo other && other.text.equals(text) && other.offset == offset
        && other.relatesToPrecedingText == relatesToPrecedingText;
  }

  @Override
  public int hashCode() {
    return Objects.hash(text, offset);
  }

  @Override
  public String toString() {
    return "InlayInfo(" + offset + ", '" + text + "')";
  }
}
