// Stand-in for IntelliJ IDEA: PsiElementClassMember (a chooser entry for a PSI member), written from the plugin's calls.
package com.intellij.codeInsight.generation;

import com.intellij.psi.PsiModifierListOwner;
import org.jetbrains.annotations.NotNull;

public abstract class PsiElementClassMember<T extends PsiModifierListOwner> implements ClassMember {
  /**
   * Unlike IntelliJ, no PsiSubstitutor is kept with the element.
   */
  private final T element;
  private final String text;

  protected PsiElementClassMember(@NotNull T element, @NotNull String text) {
    this.element = element;
    this.text = text;
  }

  public @NotNull T getElement() {
    return element;
  }

  @Override
  public @NotNull String getText() {
    return text;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PsiElementClassMember<?> other && element.equals(other.element);
  }

  @Override
  public int hashCode() {
    return element.hashCode();
  }

  @Override
  public String toString() {
    return text;
  }
}
