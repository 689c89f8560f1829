// Stand-in for IntelliJ IDEA: move destination "package P in the source root the file already lives in".
package standin.ide.refactor;

import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.MoveDestination;
import com.intellij.util.IncorrectOperationException;

/**
 * Finds the source root by climbing one parent directory per segment of the file's package, rather
 * than asking the project for its source roots, so this only works when the folders match the
 * package declaration.
 */
public class SourceFolderPreservingMoveDestination implements MoveDestination {
    private final String packageName;

    public SourceFolderPreservingMoveDestination(String packageName) {
        this.packageName = packageName == null ? "" : packageName;
    }

    public String getTargetPackageName() {
        return packageName;
    }

    /** The file's source root is found by climbing one directory per segment of the file's package. */
    @Override
    public PsiDirectory getTargetDirectory(PsiFile source) throws IncorrectOperationException {
        PsiDirectory dir = source.getContainingDirectory();
        if (dir == null) throw new IncorrectOperationException("file has no directory: " + source.getName());
        String oldPackage = source instanceof PsiClassOwner ? ((PsiClassOwner) source).getPackageName() : "";
        if (oldPackage != null && !oldPackage.isEmpty()) {
            for (String ignored : oldPackage.split("\\.")) {
                dir = dir.getParentDirectory();
                if (dir == null) throw new IncorrectOperationException("package " + oldPackage + " does not match the folders of " + source.getName());
            }
        }
        if (packageName.isEmpty()) return dir;
        for (String segment : packageName.split("\\.")) {
            PsiDirectory sub = dir.findSubdirectory(segment);
            dir = sub != null ? sub : dir.createSubdirectory(segment);
        }
        return dir;
    }

    @Override
    public String toString() {
        return "package " + packageName + " (same source root)";
    }
}
