// Stand-in for IntelliJ IDEA: told when a move or rename is undone, written from the plugin's calls.
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;

public interface UndoRefactoringElementListener {
    void undoElementMovedOrRenamed(PsiElement newElement, String oldQualifiedName);
}
