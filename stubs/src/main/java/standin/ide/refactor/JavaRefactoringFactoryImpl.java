// Stand-in for IntelliJ IDEA: the project's Java refactoring factory.
package standin.ide.refactor;

import com.intellij.refactoring.JavaRefactoringFactory;
import com.intellij.refactoring.MoveDestination;

public class JavaRefactoringFactoryImpl extends JavaRefactoringFactory {
    @Override
    public MoveDestination createSourceFolderPreservingMoveDestination(String targetPackageQualifiedName) {
        return new SourceFolderPreservingMoveDestination(targetPackageQualifiedName);
    }
}
