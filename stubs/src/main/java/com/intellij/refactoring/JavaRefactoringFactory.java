// Stand-in for IntelliJ IDEA: factory of Java refactoring pieces, written from the plugin's calls.
package com.intellij.refactoring;

import com.intellij.openapi.project.Project;

public abstract class JavaRefactoringFactory {
    public static JavaRefactoringFactory getInstance(Project project) {
        return project.getService(JavaRefactoringFactory.class);
    }

    /** Destination in package {@code targetPackageQualifiedName} under the source root the moved file already lives in. */
    public abstract MoveDestination createSourceFolderPreservingMoveDestination(String targetPackageQualifiedName);
}
