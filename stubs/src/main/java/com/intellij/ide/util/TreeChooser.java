// Stand-in for IntelliJ IDEA: TreeChooser (a dialog to pick one element from a tree), written from the plugin's calls.
package com.intellij.ide.util;

import com.intellij.psi.PsiDirectory;
import org.jetbrains.annotations.Nullable;

public interface TreeChooser<T> {
  @Nullable T getSelected();

  void select(T element);

  void selectDirectory(PsiDirectory directory);

  void showDialog();
}
