// Stand-in for IntelliJ IDEA: one item of a completion list, written from the plugin's calls.
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPsiElementPointer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.Set;

public abstract class LookupElement extends UserDataHolderBase {
  public static final LookupElement[] EMPTY_ARRAY = new LookupElement[0];

  public abstract @NotNull String getLookupString();

  public Set<String> getAllLookupStrings() {
    return Collections.singleton(getLookupString());
  }

  public @NotNull Object getObject() {
    return this;
  }

  /**
   * This stub unwraps only a PsiElement or a smart pointer; IntelliJ also unwraps a ResolveResult
   * and a PsiElementNavigationItem.
   */
  public @Nullable PsiElement getPsiElement() {
    Object o = getObject();
    if (o instanceof PsiElement) {
      return (PsiElement) o;
    }
    if (o instanceof SmartPsiElementPointer<?>) {
      return ((SmartPsiElementPointer<?>) o).getElement();
    }
    return null;
  }

  public boolean isValid() {
    PsiElement element = getPsiElement();
    return element == null || element.isValid();
  }

  public boolean isCaseSensitive() {
    return true;
  }

  public void renderElement(@NotNull LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());
  }

  @Override
  public String toString() {
    return getLookupString();
  }
}
