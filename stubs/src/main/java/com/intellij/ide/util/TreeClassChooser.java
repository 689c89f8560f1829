// Stand-in for IntelliJ IDEA: TreeClassChooser (a dialog to pick a class), written from the plugin's calls.
package com.intellij.ide.util;

import com.intellij.psi.PsiClass;

public interface TreeClassChooser extends TreeChooser<PsiClass> {
}
