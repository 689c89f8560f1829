// Stand-in for IntelliJ IDEA: a completion item wrapped with a sorting priority, written from the plugin's calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

/**
 * Unlike IntelliJ, where this class extends LookupElementDecorator and also carries a grouping and
 * an explicit proximity, this stub extends LookupElement directly, forwards the calls itself and
 * keeps only the priority.
 */
public final class PrioritizedLookupElement<T extends LookupElement> extends LookupElement {
  private final T delegate;
  private final double priority;

  private PrioritizedLookupElement(@NotNull T delegate, double priority) {
    this.delegate = delegate;
    this.priority = priority;
  }

  /** Higher priority sorts first. */
  public static @NotNull LookupElement withPriority(@NotNull LookupElement element, double priority) {
    LookupElement inner = element instanceof PrioritizedLookupElement<?> p ? p.getDelegate() : element;
    return new PrioritizedLookupElement<>(inner, priority);
  }

  public double getPriority() {
    return priority;
  }

  public @NotNull T getDelegate() {
    return delegate;
  }

  @Override
  public @NotNull String getLookupString() {
    return delegate.getLookupString();
  }

  @Override
  public Set<String> getAllLookupStrings() {
    return delegate.getAllLookupStrings();
  }

  @Override
  public @NotNull Object getObject() {
    return delegate.getObject();
  }

  @Override
  public @Nullable PsiElement getPsiElement() {
    return delegate.getPsiElement();
  }

  @Override
  public boolean isValid() {
    return delegate.isValid();
  }

  @Override
  public void renderElement(@NotNull LookupElementPresentation presentation) {
    delegate.renderElement(presentation);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PrioritizedLookupElement<?> p && p.delegate.equals(delegate) && p.priority == priority;
  }

  @Override
  public int hashCode() {
    return delegate.hashCode();
  }
}
