/*
 * Adds an import of a class to the Java file that contains a target class, taking the imported
 * class either as a PsiClass or as a fully qualified name resolved in the project's all scope.
 * Both methods return the inserted element, or null when the target's file is not a Java file, the
 * import already exists, or the imported class has no qualified name. An unresolved name shows a
 * popup and throws PlatformValidationException. The insertions change the PSI, so callers need a
 * write action.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Arrays;
import java.util.Objects;

import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiClassUtil {

    public static @Nullable PsiElement addImportByPsiClass(@NotNull Project project,
                                                            @NotNull PsiClass importClass,
                                                            @NotNull PsiClass classForAddingImports) {
        PsiElementFactory elementFactory = JavaPsiFacade.getInstance(project).getElementFactory();
        PsiImportStatement importStatement = elementFactory.createImportStatement(importClass);
        if (classForAddingImports.getContainingFile() instanceof PsiJavaFile psiJavaFile) {
            final PsiImportList importList = psiJavaFile.getImportList();
            if(importList == null) {
                // A file without an import list gets the statement placed directly before the
                // target class element.
                return psiJavaFile.addBefore(importStatement, classForAddingImports);
            } else if (importClass.getQualifiedName() != null &&
                    Arrays.stream(importList.getImportStatements())
                            .map(PsiImportStatement::getQualifiedName)
                            .filter(Objects::nonNull)
                            .noneMatch(importClass.getQualifiedName()::equals)) {
                return importList.add(importStatement);
            }
        }
        return null;
    }

    public static @Nullable PsiElement addImportByPsiClassFQN(@NotNull Project project,
                                                               @NotNull String importClassFQN,
                                                               @NotNull PsiClass classForAddingImports) {
        PsiElementFactory elementFactory = JavaPsiFacade.getInstance(project).getElementFactory();
        // The class is resolved before the statement is built, so a missing class is reported with
        // the target class attached to the exception.
        PsiClass importClass = JavaPsiFacade.getInstance(project).findClass(importClassFQN, GlobalSearchScope.allScope(project));
        if(importClass == null) {
            PlatformValidationException e = new PlatformValidationException("The import class " + importClassFQN +
                    " was not found.", classForAddingImports, project);
            e.showPopupWithLinks();
            throw e;
        }
        PsiImportStatement importStatement = elementFactory.createImportStatement(importClass);
        // From here the steps match addImportByPsiClass.
        if (classForAddingImports.getContainingFile() instanceof PsiJavaFile psiJavaFile) {
            final PsiImportList importList = psiJavaFile.getImportList();
            if(importList == null) {
                return psiJavaFile.addBefore(importStatement, classForAddingImports);
            } else if (importClass.getQualifiedName() != null &&
                    Arrays.stream(importList.getImportStatements())
                            .map(PsiImportStatement::getQualifiedName)
                            .filter(Objects::nonNull)
                            .noneMatch(importClass.getQualifiedName()::equals)) {
                return importList.add(importStatement);
            }
        }
        return null;
    }
}
