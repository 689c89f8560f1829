// Stand-in for IntelliJ IDEA: extension that gives a listener for an element about to be moved or renamed, written from the plugin's calls.
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface RefactoringElementListenerProvider {
    @Nullable RefactoringElementListener getListener(PsiElement element);
}
