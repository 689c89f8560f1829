// Stand-in for IntelliJ IDEA: told when an element was moved or renamed by a refactoring, written from the plugin's calls.
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;

public interface RefactoringElementListener {
    void elementMoved(PsiElement newElement);

    void elementRenamed(PsiElement newElement);
}
