/*
 * Brings PSI and file-based indexes up to date for the given files. Inside one write action it
 * commits every document, and then, for each file that has both a PSI file and a document, it
 * refreshes the virtual file and requests a reindex once that document is committed.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.List;

public class PsiIndexSynchronizer {

    private PsiIndexSynchronizer() {
    }

    public static void synchronizeFile(Project project, List<VirtualFile> virtualFiles) {
        ApplicationManager.getApplication().runWriteAction(() -> {
            PsiDocumentManager psiDocManager = PsiDocumentManager.getInstance(project);
            psiDocManager.commitAllDocuments();

            FileBasedIndex fileBasedIndex = FileBasedIndex.getInstance();
            PsiManager psiManager = PsiManager.getInstance(project);

            virtualFiles.forEach((vf) -> {
                PsiFile psiFile = psiManager.findFile(vf);
                // Files that have no PSI file or no document are skipped without notice.
                if (psiFile != null) {
                    Document document = psiDocManager.getDocument(psiFile);
                    if (document != null) {
                        psiDocManager.performForCommittedDocument(document, () -> {
                            // refresh(false, false) runs synchronously and does not recurse, so
                            // the file is reread before the reindex is requested.
                            vf.refresh(false, false);
                            fileBasedIndex.requestReindex(vf);
                            FileBasedIndex.getInstance().requestReindex(vf);
                        });
                    }
                }
            });
        });
    }
}
