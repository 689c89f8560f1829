package org.quanolin.intellij.community.move;

import com.intellij.ide.util.PackageUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.refactoring.JavaRefactoringFactory;
import com.intellij.refactoring.MoveDestination;
import com.intellij.refactoring.listeners.RefactoringElementAdapter;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.listeners.RefactoringElementListenerProvider;
import com.intellij.refactoring.move.moveClassesOrPackages.MoveClassesOrPackagesProcessor;
import com.intellij.util.Processor;

import org.quanolin.intellij.community.common.Cache;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Listener provider that automatically moves the corresponding DTO_ class
 * when a DTO class is moved to another package.
 */
public class DtoRefactoringListenerProvider implements RefactoringElementListenerProvider {

    @Override
    @Nullable
    public RefactoringElementListener getListener(final PsiElement element) {
        if (element instanceof PsiClass) {
            final PsiClass psiClass = (PsiClass) element;

            // Check if this is a Java DTO class
            if (isDtoClass(psiClass)) {
                // Store the original class name before any renaming
                final String originalQualifiedName = psiClass.getQualifiedName();

                return new RefactoringElementAdapter() {
                    // This is captured when the listener is created, before the move, so the
                    // generated class can still be looked up at its old location afterwards.
                    private String oldDtoQualifiedName = originalQualifiedName; // Store the correct original name

                    @Override
                    protected void elementRenamedOrMoved(PsiElement newElement) {
                        if (newElement instanceof PsiClass) {
                            PsiClass movedDto = (PsiClass) newElement;
                            // The generated class is named after the DTO with a trailing '_', so
                            // MyDto pairs with MyDto_.
                            PsiClass generatedDto = findGeneratedDtoClass(movedDto, oldDtoQualifiedName);

                            if (generatedDto != null) {
                                moveGeneratedDtoToSamePackage(generatedDto, movedDto, oldDtoQualifiedName);
                            }
                        }
                    }

                    @Override
                    public void undoElementMovedOrRenamed(@NotNull PsiElement psiElement, @NotNull String oldQualifiedName) {
                        // Move the DTO_ back to the old package
                        try {
                            Project project = psiElement.getProject();
                            // "com.a.MyDto" gives package "com.a" and class "MyDto", so the
                            // generated class sought is MyDto_.
                            String oldParentPackage = extractPackage(oldQualifiedName);
                            String oldDtoClassName = extractClassName(oldQualifiedName);
                            String generatedDtoClassName = oldDtoClassName + '_';

                            Module module = ModuleUtilCore.findModuleForPsiElement(psiElement);
                            if (module == null) {
                                return;
                            }

                            // Find the generated DTO in the element's current package
                            PsiClass generatedDto = JavaPsiFacade.getInstance(project).findClass(
                                    extractPackage(psiElement instanceof PsiClass ? ((PsiClass) psiElement).getQualifiedName() : oldQualifiedName) + "." + generatedDtoClassName,
                                    GlobalSearchScope.projectScope(project)
                            );

                            if (generatedDto != null) {
                                // The directory lives under the module's generated-sources root
                                // and is created when absent. If none can be found, nothing is
                                // moved back.
                                PsiDirectory oldSourcesDir = findOrCreateGeneratedSourcesDirectory(module, oldParentPackage);
                                if (oldSourcesDir != null) {
                                    JavaRefactoringFactory refactoringFactory = JavaRefactoringFactory.getInstance(project);
                                    // The class stays in its current source root; only its package
                                    // goes back to the old one.
                                    MoveDestination moveDestination = refactoringFactory.createSourceFolderPreservingMoveDestination(oldParentPackage);

                                    new MoveClassesOrPackagesProcessor(
                                            project,
                                            new PsiElement[]{generatedDto},
                                            moveDestination,
                                            false,
                                            false,
                                            null
                                    ).run();
                                }
                            }
                        } catch (Exception e) {
                            // Ignore undo errors
                        }
                    }
                };
            }
        }
        return null;
    }

    /**
     * Checks if the given class is a DTO class for Java.
     */
    private boolean isDtoClass(PsiClass psiClass) {
        // true checks the whole hierarchy, so indirect subclasses of the class from Cache also
        // count as DTOs.
        return psiClass.isInheritor(Cache.getDataResponseDTOClass(psiClass.getProject(),
                ModuleUtilCore.findModuleForPsiElement(psiClass)), true);
    }

    /**
     * Finds the corresponding generated DTO class for a given Java DTO class.
     */
    private PsiClass findGeneratedDtoClass(PsiClass originalDto, String originalQualifiedName) {
        Project project = originalDto.getProject();
        String dtoName = originalDto.getName();
        String generatedDtoName = dtoName + '_';

        // Look in the original package
        if (originalQualifiedName == null) {
            return null;
        }
        // The DTO name is used as a regex anchored with '$', so only the trailing simple name is
        // replaced: "com.a.MyDto" becomes "com.a.MyDto_".
        String expectedQualifiedName = originalQualifiedName.replaceFirst(dtoName + '$', generatedDtoName);
        // PSI lookups need read access, hence the read action.
        return ReadAction.compute(() -> JavaPsiFacade.getInstance(project).findClass(
                expectedQualifiedName,
                GlobalSearchScope.projectScope(project)
        ));
    }

    /**
     * Moves the generated DTO class to the same package as the moved Java DTO class.
     */
    private void moveGeneratedDtoToSamePackage(PsiClass generatedDto, PsiClass movedOriginalDto, String originalQualifiedName) {
        try {
            Project project = generatedDto.getProject();

            // The move is skipped when the moved DTO belongs to no module.
            Module module = ModuleUtilCore.findModuleForPsiElement(movedOriginalDto);
            if (module == null) {
                return;
            }

            // Get package of the moved original DTO using ReadAction
            PsiPackage targetPackage = ReadAction.compute(() ->
                    JavaDirectoryService.getInstance().getPackage(movedOriginalDto.getContainingFile().getContainingDirectory())
            );

            // This is null when the moved DTO's directory maps to no package, and the generated
            // class then stays where it is.
            if (targetPackage == null) {
                return;
            }

            // Name of the generated class before it is moved, used to find its old imports
            String oldGeneratedQualifiedName = generatedDto.getQualifiedName();

            // Use standard IDEA refactoring approach
            JavaRefactoringFactory refactoringFactory = JavaRefactoringFactory.getInstance(project);
            // This destination keeps the generated class in its own source root and changes only
            // its package. It follows the DTO's package without landing in the DTO's source
            // folder.
            MoveDestination moveDestination = refactoringFactory.createSourceFolderPreservingMoveDestination(
                    targetPackage.getQualifiedName()
            );

            // Use MoveClassesOrPackagesProcessor to move the class
            // Parameters: project, elements, destination, searchInComments, searchInNonJavaFiles, moveCallback
            new MoveClassesOrPackagesProcessor(
                    project,
                    new PsiElement[]{generatedDto},
                    moveDestination,
                    false, // searchInComments
                    false, // searchInNonJavaFiles
                    null   // moveCallback
            ).run();

            // After moving, update imports and references
            WriteCommandAction.runWriteCommandAction(project, () -> {
                // This runs after the move so the moved file and its new qualified name are in
                // place. Imports inside the generated file are fixed first, then references in
                // other files.
                updateImportsForGeneratedDto(generatedDto, project);
                updateReferencesToGeneratedDto(generatedDto, oldGeneratedQualifiedName, project);
            });

        } catch (Exception e) {
            // Don't fail the whole refactoring
        }
    }

    /**
     * Updates import statements in the moved generated DTO file
     */
    private void updateImportsForGeneratedDto(PsiClass generatedDto, Project project) {
        try {
            PsiFile generatedFile = generatedDto.getContainingFile();
            if (generatedFile != null) {
                // Shorten fully qualified references
                JavaCodeStyleManager.getInstance(project).shortenClassReferences(generatedFile);

                // Optimize imports in the file
                JavaCodeStyleManager.getInstance(project).optimizeImports(generatedFile);
            }
        } catch (Exception e) {
            // Failed to update imports for generated DTO
        }
    }

    /**
     * Updates all references to the generated DTO in the project
     */
    private void updateReferencesToGeneratedDto(PsiClass generatedDto, String oldQualifiedName, Project project) {
        try {
            String newQualifiedName = generatedDto.getQualifiedName();
            // There is nothing to update when the generated class has no qualified name or the
            // names already match.
            if (newQualifiedName == null || oldQualifiedName.equals(newQualifiedName)) {
                return;
            }

            // Find all files that might contain references to the old name
            PsiSearchHelper searchHelper = PsiSearchHelper.getInstance(project);
            GlobalSearchScope scope = GlobalSearchScope.projectScope(project);

            // Search for files containing the old generated DTO name
            searchHelper.processAllFilesWithWord(
                    extractClassName(oldQualifiedName),
                    scope,
                    new Processor<PsiFile>() {
                        @Override
                        public boolean process(PsiFile psiFile) {
                            // Only Java files have import lists to rewrite; other files are
                            // skipped.
                            if (psiFile instanceof PsiJavaFile) {
                                updateOldImportsInFile((PsiJavaFile) psiFile, oldQualifiedName, newQualifiedName, project);
                            }
                            // Returning true keeps the search going over every matching file.
                            return true;
                        }
                    },
                    false
            );

        } catch (Exception e) {
            // Failed to update references to generated DTO
        }
    }

    /**
     * Updates old import statements in a specific file
     */
    private void updateOldImportsInFile(PsiJavaFile psiFile, String oldQualifiedName, String newQualifiedName, Project project) {
        try {
            // Check for import statements that reference the old name
            PsiImportList importList = psiFile.getImportList();
            if (importList == null) {
                return;
            }

            for (PsiImportStatement importStatement : importList.getImportStatements()) {
                // getQualifiedName can return null, so it is checked before comparing.
                if (importStatement.getQualifiedName() != null &&
                    importStatement.getQualifiedName().equals(oldQualifiedName)) {

                    // Remove old import and add new one
                    importStatement.delete();

                    // Add new import
                    PsiElementFactory elementFactory = JavaPsiFacade.getInstance(project).getElementFactory();
                    PsiImportStatement newImport = elementFactory.createImportStatement(
                            JavaPsiFacade.getInstance(project).findClass(newQualifiedName, GlobalSearchScope.projectScope(project))
                    );

                    if (newImport != null) {
                        importList.add(newImport);
                    }
                }
            }

            // Shorten fully qualified references in the file
            JavaCodeStyleManager.getInstance(project).shortenClassReferences(psiFile);

        } catch (Exception e) {
            // Failed to update old imports
        }
    }

    /**
     * Extracts the package name from a fully qualified class name.
     */
    private String extractPackage(String qualifiedName) {
        // "com.a.MyDto" gives "com.a". A name with no dot, or only a leading dot, gives "".
        if (qualifiedName == null || qualifiedName.isEmpty()) {
            return "";
        }

        int lastDot = qualifiedName.lastIndexOf('.');
        return lastDot > 0 ? qualifiedName.substring(0, lastDot) : "";
    }

    /**
     * Extracts the class name from a fully qualified class name.
     */
    private String extractClassName(String qualifiedName) {
        if (qualifiedName == null || qualifiedName.isEmpty()) {
            return "";
        }

        int lastDot = qualifiedName.lastIndexOf('.');
        // "com.a.MyDto" gives "MyDto". A name without a dot is returned whole.
        return lastDot > 0 ? qualifiedName.substring(lastDot + 1) : qualifiedName;
    }

    /**
     * Finds or creates the generated-sources directory.
     */
    private PsiDirectory findOrCreateGeneratedSourcesDirectory(Module module, String packageQualifiedName) {
        // Find generated-sources directory
        ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
        // true includes test source roots as well.
        VirtualFile[] sourceRoots = rootManager.getSourceRoots(true);

        VirtualFile generatedSourcesRoot = null;
        for (VirtualFile root : sourceRoots) {
            // The first matching root in the module's root order wins.
            if (root.getPath().contains("generated-sources")) {
                generatedSourcesRoot = root;
                break;
            }
        }

        if (generatedSourcesRoot == null && sourceRoots.length > 0) {
            // If there is no directory with 'generated-sources' in the name, use the first source root
            generatedSourcesRoot = sourceRoots[0];
        }

        // This is null only when the module has no source roots at all.
        if (generatedSourcesRoot == null) {
            return null;
        }

        PsiManager psiManager = PsiManager.getInstance(module.getProject());
        PsiDirectory baseDir = psiManager.findDirectory(generatedSourcesRoot);

        // The root may have no PSI directory, in which case no package directory is created.
        if (baseDir == null) {
            return null;
        }

        // Create package directories
        return PackageUtil.findOrCreateDirectoryForPackage(module, packageQualifiedName, baseDir, false);
    }
}
