// Stand-in for IntelliJ IDEA: how a navigation target is shown in a popup row, written from the plugin's calls.
package com.intellij.codeInsight.navigation.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public class PsiTargetPresentationRenderer<T extends PsiElement> {

  public @NotNull String getElementText(@NotNull T element) {
    if (element instanceof PsiNamedElement named && named.getName() != null) {
      return named.getName();
    }
    return element.getText();
  }

  public @Nullable String getContainerText(@NotNull T element) {
    PsiFile file = element.getContainingFile();
    return file == null ? null : file.getName();
  }

  protected @Nullable Icon getIcon(@NotNull T element) {
    try {
      return element.getIcon(0);
    } catch (RuntimeException | LinkageError e) {
      return null;
    }
  }

  /** The popup row: "elementText (containerText)". */
  public @NotNull String render(@NotNull T element) {
    String container = getContainerText(element);
    return getElementText(element) + (container == null || container.isEmpty() ? "" : " (" + container + ")");
  }
}
