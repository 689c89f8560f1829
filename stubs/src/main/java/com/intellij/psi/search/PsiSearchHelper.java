// Stand-in for IntelliJ IDEA: text search over the project's files, written from the plugin's calls.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.Processor;

public interface PsiSearchHelper {
    static PsiSearchHelper getInstance(Project project) {
        return project.getService(PsiSearchHelper.class);
    }

    /** Feeds every file in scope containing the word; stops when the processor returns false. */
    boolean processAllFilesWithWord(String word, GlobalSearchScope scope, Processor<? super PsiFile> processor, boolean caseSensitively);
}
