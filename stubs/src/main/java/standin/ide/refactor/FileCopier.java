// Stand-in for IntelliJ IDEA: copy/paste of a file into a directory; the registered UpdateAddedFileProcessors update the copy.
package standin.ide.refactor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.impl.file.UpdateAddedFileProcessor;
import org.jetbrains.annotations.Nullable;
import standin.ide.services.TemplateServices;

public final class FileCopier {
    private FileCopier() {
    }

    /** Copies {@code original} into {@code target} (as {@code newName} when given) and returns the copy. */
    public static PsiFile copy(PsiFile original, PsiDirectory target, @Nullable String newName) {
        String name = newName != null ? newName : original.getName();
        PsiFile[] out = new PsiFile[1];
        ApplicationManager.getApplication().runWriteAction(() -> {
            target.checkCreateFile(name);
            PsiFile copy = PsiFileFactory.getInstance(original.getProject())
                    .createFileFromText(name, original.getFileType(), original.getText());
            PsiFile added = (PsiFile) target.add(copy);
            for (UpdateAddedFileProcessor p : TemplateServices.ADDED_FILE_PROCESSORS) {
                if (p.canProcessElement(added)) {
                    p.update(added, original);
                    break;
                }
            }
            out[0] = added;
        });
        TemplateServices.record("copied " + original.getName() + " to " + target.getName() + "/" + name);
        return out[0];
    }
}
