// Stand-in for IntelliJ IDEA: listener base that treats moves and renames alike, written from the plugin's calls.
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;

public abstract class RefactoringElementAdapter implements RefactoringElementListener, UndoRefactoringElementListener {
    public RefactoringElementAdapter() {
    }

    @Override
    public final void elementMoved(PsiElement newElement) {
        elementRenamedOrMoved(newElement);
    }

    @Override
    public final void elementRenamed(PsiElement newElement) {
        elementRenamedOrMoved(newElement);
    }

    protected abstract void elementRenamedOrMoved(PsiElement newElement);
}
