// Stand-in for IntelliJ IDEA: an immutable completion item built step by step, written from the plugin's calls.
package com.intellij.codeInsight.lookup;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Unlike IntelliJ, this builder has no insert handler, custom renderer or text colors; it keeps
 * only the text, icon, tail, type, bold, strikeout and case sensitivity.
 */
public final class LookupElementBuilder extends LookupElement {
  private final String lookupString;
  private final Object object;
  private final Set<String> allLookupStrings;
  private final String presentableText;
  private final String tailText;
  private final boolean tailGrayed;
  private final String typeText;
  private final boolean typeGrayed;
  private final Icon icon;
  private final boolean bold;
  private final boolean strikeout;
  private final boolean caseSensitive;

  private LookupElementBuilder(String lookupString, Object object, Set<String> allLookupStrings, String presentableText,
                               String tailText, boolean tailGrayed, String typeText, boolean typeGrayed, Icon icon,
                               boolean bold, boolean strikeout, boolean caseSensitive) {
    this.lookupString = lookupString;
    this.object = object;
    this.allLookupStrings = Collections.unmodifiableSet(allLookupStrings);
    this.presentableText = presentableText;
    this.tailText = tailText;
    this.tailGrayed = tailGrayed;
    this.typeText = typeText;
    this.typeGrayed = typeGrayed;
    this.icon = icon;
    this.bold = bold;
    this.strikeout = strikeout;
    this.caseSensitive = caseSensitive;
  }

  private static LookupElementBuilder of(String lookupString, Object object) {
    Set<String> all = new LinkedHashSet<>();
    all.add(lookupString);
    return new LookupElementBuilder(lookupString, object, all, null, null, false, null, false, null, false, false, true);
  }

  public static @NotNull LookupElementBuilder create(@NotNull String lookupString) {
    return of(lookupString, lookupString);
  }

  public static @NotNull LookupElementBuilder create(@NotNull Object lookupObject) {
    return of(lookupObject.toString(), lookupObject);
  }

  public static @NotNull LookupElementBuilder create(@NotNull PsiNamedElement element) {
    // A nameless element throws here, while IntelliJ turns a null name into an empty lookup
    // string.
    return of(Objects.requireNonNull(element.getName(), "element has no name"), element);
  }

  public static @NotNull LookupElementBuilder create(@NotNull Object lookupObject, @NotNull String lookupString) {
    return of(lookupString, lookupObject);
  }

  public static @NotNull LookupElementBuilder createWithSmartPointer(@NotNull String lookupString, @NotNull PsiElement element) {
    SmartPsiElementPointer<PsiElement> pointer = SmartPointerManager.getInstance(element.getProject()).createSmartPsiElementPointer(element);
    return of(lookupString, pointer);
  }

  public static @NotNull LookupElementBuilder createWithIcon(@NotNull PsiNamedElement element) {
    return create(element).withIcon(iconOf(element));
  }

  /** The element's icon, or null where the core has no icons for it. */
  public static @Nullable Icon iconOf(@NotNull PsiElement element) {
    // createWithIcon goes through this guard in the stub, so a failing getIcon gives a null icon,
    // while IntelliJ's createWithIcon calls getIcon(0) directly and lets the failure through.
    try {
      return element.getIcon(0);
    } catch (RuntimeException | LinkageError e) {
      return null;
    }
  }

  private LookupElementBuilder copy(Set<String> all, String presentable, String tail, boolean tailGray, String type,
                                    boolean typeGray, Icon newIcon, boolean newBold, boolean newStrike, boolean newCase) {
    return new LookupElementBuilder(lookupString, object, all, presentable, tail, tailGray, type, typeGray, newIcon,
        newBold, newStrike, newCase);
  }

  public @NotNull LookupElementBuilder withIcon(@Nullable Icon newIcon) {
    return copy(allLookupStrings, presentableText, tailText, tailGrayed, typeText, typeGrayed, newIcon, bold, strikeout, caseSensitive);
  }

  public @NotNull LookupElementBuilder withLookupString(@NotNull String another) {
    Set<String> all = new LinkedHashSet<>(allLookupStrings);
    all.add(another);
    return copy(all, presentableText, tailText, tailGrayed, typeText, typeGrayed, icon, bold, strikeout, caseSensitive);
  }

  public @NotNull LookupElementBuilder withLookupStrings(@NotNull Collection<String> another) {
    Set<String> all = new LinkedHashSet<>(allLookupStrings);
    all.addAll(another);
    return copy(all, presentableText, tailText, tailGrayed, typeText, typeGrayed, icon, bold, strikeout, caseSensitive);
  }

  public @NotNull LookupElementBuilder withPresentableText(@NotNull String text) {
    return copy(allLookupStrings, text, tailText, tailGrayed, typeText, typeGrayed, icon, bold, strikeout, caseSensitive);
  }

  public @NotNull LookupElementBuilder withTailText(@Nullable String text) {
    return withTailText(text, false);
  }

  /**
   * This replaces any earlier tail; IntelliJ also has appendTailText to add to it, which this stub
   * lacks.
   */
  public @NotNull LookupElementBuilder withTailText(@Nullable String text, boolean grayed) {
    return copy(allLookupStrings, presentableText, text, grayed, typeText, typeGrayed, icon, bold, strikeout, caseSensitive);
  }

  public @NotNull LookupElementBuilder withTypeText(@Nullable String text) {
    return withTypeText(text, false);
  }

  public @NotNull LookupElementBuilder withTypeText(@Nullable String text, boolean grayed) {
    return copy(allLookupStrings, presentableText, tailText, tailGrayed, text, grayed, icon, bold, strikeout, caseSensitive);
  }

  public @NotNull LookupElementBuilder bold() {
    return withBoldness(true);
  }

  public @NotNull LookupElementBuilder withBoldness(boolean newBold) {
    return copy(allLookupStrings, presentableText, tailText, tailGrayed, typeText, typeGrayed, icon, newBold, strikeout, caseSensitive);
  }

  public @NotNull LookupElementBuilder strikeout() {
    return copy(allLookupStrings, presentableText, tailText, tailGrayed, typeText, typeGrayed, icon, bold, true, caseSensitive);
  }

  public @NotNull LookupElementBuilder withCaseSensitivity(boolean sensitive) {
    return copy(allLookupStrings, presentableText, tailText, tailGrayed, typeText, typeGrayed, icon, bold, strikeout, sensitive);
  }

  @Override
  public @NotNull String getLookupString() {
    return lookupString;
  }

  @Override
  public Set<String> getAllLookupStrings() {
    return allLookupStrings;
  }

  @Override
  public @NotNull Object getObject() {
    return object;
  }

  @Override
  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  public @Nullable String getTailText() {
    return tailText;
  }

  public @Nullable String getTypeText() {
    return typeText;
  }

  public @Nullable Icon getIcon() {
    return icon;
  }

  public boolean isBold() {
    return bold;
  }

  @Override
  public void renderElement(@NotNull LookupElementPresentation presentation) {
    presentation.setItemText(presentableText != null ? presentableText : lookupString);
    presentation.setIcon(icon);
    presentation.setItemTextBold(bold);
    presentation.setStrikeout(strikeout);
    presentation.setTailText(tailText, tailGrayed);
    presentation.setTypeText(typeText);
    presentation.setTypeGrayed(typeGrayed);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof LookupElementBuilder other)) {
      return false;
    }
    return lookupString.equals(other.lookupString) && object.equals(other.object)
        && Objects.equals(presentableText, other.presentableText) && Objects.equals(tailText, other.tailText)
        && Objects.equals(typeText, other.typeText);
  }

  @Override
  public int hashCode() {
    return lookupString.hashCode();
  }
}
