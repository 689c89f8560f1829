// Stand-in for IntelliJ IDEA: moves a Java class to another package in its source root (Move Class refactoring).
package standin.ide.refactor;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.JavaRefactoringFactory;
import com.intellij.refactoring.MoveDestination;
import com.intellij.refactoring.move.moveClassesOrPackages.MoveClassesOrPackagesProcessor;

import java.util.List;

public final class ClassMover {
    private ClassMover() {
    }

    /** Moves the class; the registered RefactoringElementListenerProviders' listeners get elementMoved. Returns the moved class. */
    public static PsiClass move(PsiClass psiClass, String targetPackage) {
        JavaRefactoringFactory factory = JavaRefactoringFactory.getInstance(psiClass.getProject());
        MoveDestination destination = factory != null ? factory.createSourceFolderPreservingMoveDestination(targetPackage)
                : new SourceFolderPreservingMoveDestination(targetPackage);
        MoveClassesOrPackagesProcessor processor = new MoveClassesOrPackagesProcessor(psiClass.getProject(),
                new PsiElement[]{psiClass}, destination, false, false, null);
        String name = psiClass.getName();
        processor.run();
        List<PsiElement> moved = processor.getMovedElements();
        for (PsiElement e : moved) {
            if (e instanceof PsiClass && name != null && name.equals(((PsiClass) e).getName())) return (PsiClass) e;
        }
        return moved.isEmpty() ? null : (PsiClass) moved.get(0);
    }
}
