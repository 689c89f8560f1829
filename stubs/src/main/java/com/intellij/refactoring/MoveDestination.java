// Stand-in for IntelliJ IDEA: where a move refactoring puts classes, written from the plugin's calls.
package com.intellij.refactoring;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

public interface MoveDestination {
    /** The directory (created when missing) that receives the given file. */
    PsiDirectory getTargetDirectory(PsiFile source) throws IncorrectOperationException;
}
