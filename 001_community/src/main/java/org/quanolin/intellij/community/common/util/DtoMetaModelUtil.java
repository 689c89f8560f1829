/*
 * Keeps a meta model class named after a DTO with a trailing "_" in step with that DTO, and maps a
 * meta model field reference back to its DTO. The sync path first looks for the meta class by file
 * name in the DTO's module. If it is missing, the class is created from a file template inside the
 * module's annotation-processor generated sources directory. That directory is registered as a
 * generated source root. Then one meta field is added for each class-typed DTO field. findModule
 * is shared by lookup, generation and sync, and throws when no module holds the DTO's file.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.compiler.CompilerConfiguration;
import com.intellij.compiler.CompilerConfigurationImpl;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.ide.util.DirectoryUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.compiler.CompilerPaths;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootModel;
import com.intellij.openapi.roots.ModuleRootModificationUtil;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.TemplatesKt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaSourceRootProperties;
import org.jetbrains.jps.model.java.JavaSourceRootType;
import org.jetbrains.jps.model.java.JpsJavaExtensionService;

/**
 * Stateless holder of static helpers; every method takes the PSI it needs as arguments.
 */
public class DtoMetaModelUtil {

    /**
     * Generates DTO_ class with metadata fields or update already existed (add missing fields)
     *
     * @param dtoPsiClass dto class PsiClass
     * @param javaPsiFacade javaPsiFacade
     * @param scp scope
     * @return name of meta model DTO
     */
    @NotNull
    public static Pair<String, Boolean> syncDtoMetaModelClass(@NotNull final PsiClass dtoPsiClass, @NotNull final JavaPsiFacade javaPsiFacade,
            @NotNull final GlobalSearchScope scp
    ) {
        Project project = dtoPsiClass.getProject();
        try {
            // The meta class is resolved before the module lookup, because the package root passed
            // to the template comes from the module holding the meta class, which may be a freshly
            // generated file rather than the DTO's own module.
            PsiClass dtoMetaPsiClz = getOrGenerateMetaModelClass(dtoPsiClass);
            com.intellij.openapi.module.Module module = findModule(dtoMetaPsiClz, project);
            // The package is computed once, outside the write action, and reused for every field's
            // template text.
            String pkg = Cache.getPlatformRootPackageWithoutDot(project, module);
            // Adding fields changes PSI, so the whole loop runs inside a single write action.
            ApplicationManager.getApplication().runWriteAction(
                    () -> Arrays.stream(dtoPsiClass.getFields())
                            .forEach(
                                    field -> {
                                        // A new one-element list is built for each field, so
                                        // addFieldWithAnnotaions is called once per qualifying
                                        // field rather than once for the whole class.
                                        List<FieldWithAnnotation> dtoMetaModelFields = new ArrayList<>();
                                        PsiType fieldType = field.getType();
                                        // Only class-typed fields produce a meta field; a String
                                        // field gets one, while an int or an array field is
                                        // skipped because its type is not a PsiClassType.
                                        if (fieldType instanceof PsiClassType) {
                                            PsiClassType type = (PsiClassType) fieldType;
                                            String dtoField = TemplatesKt
                                                    .getDtoMetaModelFieldBasic(dtoPsiClass, pkg, field.getName(), type);
                                            FieldWithAnnotation fieldWithAnnotation = new FieldWithAnnotation();
                                            fieldWithAnnotation.setField(dtoField);
                                            dtoMetaModelFields.add(fieldWithAnnotation);
                                            ClassCommon.addFieldWithAnnotaions(project, dtoMetaPsiClz, dtoMetaModelFields);
                                        }
                                    }
                            )
            );
            // The boolean half of the pair is true on every successful return; requireNonNull
            // throws if the meta class has no qualified name.
            return Pair.pair(Objects.requireNonNull(dtoMetaPsiClz.getQualifiedName()), true);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns null instead of throwing for anything other than a reference resolving to a field
     * whose containing class name ends with "_", and also when any exception occurs.
     */
    @Nullable
    public static PsiClass getDtoFromMetaModel(@NotNull final PsiExpression metaModelField) {
        try {
            if (metaModelField instanceof PsiReferenceExpression) {
                PsiReferenceExpression ref = (PsiReferenceExpression) metaModelField;
                if (ref.resolve() instanceof PsiField) {
                    PsiField psiField = (PsiField) ref.resolve();
                    // the field is declared in the DTO_ meta model class; the DTO name is its name without the trailing "_"
                    if (psiField.getParent() instanceof PsiClass) {
                        PsiClass psiClass = (PsiClass) psiField.getParent();
                        Project prj = psiClass.getProject();
                        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(prj);
                        String metaDtoFqn = psiClass.getQualifiedName();
                        if (metaDtoFqn == null) {
                            return null;
                        }
                        // The trailing "_" is removed, so "a.b.UserDTO_" gives "a.b.UserDTO".
                        // If the name does not end with "_", the class is not a meta model and
                        // null is returned.
                        if (!metaDtoFqn.endsWith("_")) {
                            return null;
                        }
                        String dtoFqn = metaDtoFqn.substring(0, metaDtoFqn.length() - 1);
                        // The search uses the project-wide scope including libraries, so the DTO
                        // is found even outside the current module; findClass gives null when no
                        // class has that name.
                        return javaPsiFacade.findClass(dtoFqn, GlobalSearchScope.allScope(prj));
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Generation happens only when lookup finds no meta class file; the fixed template
     * "PlatformEmptyDTO_" is used for new classes.
     */
    @NotNull
    private static PsiClass getOrGenerateMetaModelClass(
            @NotNull final PsiClass dtoPsiClass) {
        PsiClass aClass = findMetaModelClass(dtoPsiClass);
        if (aClass != null) {
            return aClass;
        }
        PsiClass dtoMetaPsiClz = generateDtoMetaModelClass(dtoPsiClass, "PlatformEmptyDTO_");
        return dtoMetaPsiClz;
    }

    /**
     * Searches for a file named after the DTO plus "_.java", e.g. "UserDTO_.java", within the
     * DTO's module, its dependencies and libraries, and returns the first class of the first
     * matching file, or null when there is no file or no class.
     */
    private static PsiClass findMetaModelClass(PsiClass dtoPsiClass) {
        PsiFile[] files = FilenameIndex.getFilesByName(dtoPsiClass.getProject(), dtoPsiClass.getName() + "_.java",
                GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(findModule(dtoPsiClass, dtoPsiClass.getProject())));
        if (files.length == 0) {
            return null;
        }
        PsiJavaFile psiFile = ((PsiJavaFile) files[0]);
        PsiClass[] classes = psiFile.getClasses();
        if (classes.length == 0) {
            return null;
        }
        return classes[0];
    }

    @NotNull
    private static PsiClass generateDtoMetaModelClass(@NotNull final PsiClass dtoPsiClass,
            @NotNull final String templateName) throws PlatformValidationException {
        Project project = dtoPsiClass.getProject();
        com.intellij.openapi.module.Module tagetModule = findModule(dtoPsiClass, project);
        //Enable annotationProcessing
        CompilerConfiguration config = CompilerConfiguration.getInstance(project);
        // When annotation processing is off for the target module, the default processor profile
        // is switched on, which affects every module using that profile, not only this one.
        if (!config.getAnnotationProcessingConfiguration(tagetModule).isEnabled()) {
            CompilerConfigurationImpl compilerConfiguration = (CompilerConfigurationImpl) CompilerConfiguration.getInstance(project);
            compilerConfiguration.getDefaultProcessorProfile().setEnabled(true);
        }
        // The false argument asks for the production, not test, generation path; a null path means
        // the path cannot be determined, and creation stops with a message asking the user to
        // configure it.
        String genPath = CompilerPaths.getAnnotationProcessorsGenerationPath(tagetModule, false);
        if (genPath == null) {
            throw new PlatformValidationException(
                    "Please, enable 'java annotation processing' and specify production gen path. "
                            + "Auto add field is not available till this is done",
                    null, project);
        }
        PsiDirectory generatedSourcesPsiDir = ApplicationManager.getApplication().runWriteAction(
                (Computable<PsiDirectory>) () -> {
                    // DirectoryUtil.mkdirs takes a '/'-separated path, so platform separators are
                    // converted first.
                    String fixUpSeparators = genPath.replace(File.separatorChar, '/');
                    return DirectoryUtil.mkdirs(PsiManager.getInstance(project), fixUpSeparators);
                });
        // The package directories mirror the DTO's package under the generated root, so the meta
        // class lands in the same package as the DTO.
        PsiDirectory dtoMetaClassDir = ApplicationManager.getApplication()
                .runWriteAction((Computable<PsiDirectory>) () -> createPackageDirsIfNeeded(dtoPsiClass, generatedSourcesPsiDir));

        // The generated directory is registered as a source root before the file is created, so
        // the new class sits inside a source root of the module.
        addGeneratedSourcesDirToProjectStructureIfNeeded(tagetModule, dtoMetaClassDir, generatedSourcesPsiDir);
        // A second lookup runs after the directories and source root are in place; if a matching
        // file is already visible, it is reused instead of being created again.
        PsiClass dtoMetaModelClass = findMetaModelClass(dtoPsiClass);
        if (dtoMetaModelClass != null) {
            return dtoMetaModelClass;
        }
        try {
            PsiClass pc;
            FileTemplate template = FileTemplateManager.getInstance(dtoPsiClass.getProject())
                    .getJ2eeTemplate(templateName);
            Properties props = getProperties(dtoPsiClass);
            // The new file name is derived from the DTO's file name, e.g. "UserDTO.java" becomes
            // "UserDTO_.java", and the template's created element is cast to PsiClass.
            pc = (PsiClass) FileTemplateUtil
                    .createFromTemplate(template, dtoPsiClass.getContainingFile()
                                                                          .getName()
                                                                          .replace(".java", "") + "_.java", props, dtoMetaClassDir);
            return pc;
        } catch (Exception e) {
            // Any failure while reading or applying the template is wrapped with the DTO as
            // context.
            throw new PlatformValidationException(
                    "DTO_ creation for <a href=\"1\">class</a> from template " + templateName + " was not successfull. Auto add field is not available",
                    dtoPsiClass, e, project);
        }
    }

    /**
     * Modules are checked by whether the file-name index in their scope contains this exact
     * virtual file; the loop does not stop early, so if several modules match, the last one in
     * getModules order is used.
     */
    @NotNull
    private static com.intellij.openapi.module.Module findModule(@NotNull PsiClass dtoPsiClass, Project project) {
        String fileName = dtoPsiClass.getContainingFile()
                .getName();
        com.intellij.openapi.module.Module[] modules = ModuleManager.getInstance(project)
                .getModules();
        com.intellij.openapi.module.Module tagetModule = null;
        // A module matches only when the files with this name in its scope include the class's
        // own file, so a same-named file in another package does not match.
        for (com.intellij.openapi.module.Module module : modules) {
            GlobalSearchScope moduleScope = module.getModuleScope();
            Collection<VirtualFile> virtualFilesByName = FilenameIndex.getVirtualFilesByName(fileName, moduleScope);
            if (virtualFilesByName.contains(dtoPsiClass.getContainingFile().getVirtualFile())) {
                tagetModule = module;
            }
        }
        if (tagetModule == null) {
            throw new PlatformValidationException(
                    "DTO_ creation for  <a href=\"1\">class</a> was not successfull. Target folder not found. "
                            + "Auto add field is not available",
                    dtoPsiClass, project);
        }
        return tagetModule;
    }

    /**
     * The only template property is SHORT_CLASS_NAME, the DTO's simple name, e.g. "UserDTO".
     */
    @NotNull
    private static Properties getProperties(@NotNull PsiClass dtoPsiClass) {
        Properties props = new Properties();
        props.setProperty("SHORT_CLASS_NAME", dtoPsiClass.getName());
        return props;
    }

    private static void addGeneratedSourcesDirToProjectStructureIfNeeded(com.intellij.openapi.module.Module finalTagetModule,
            PsiDirectory dtoMetaClassDir, PsiDirectory generatedSourcesPsiDir) {
        // The lambda returns true only when a source folder was added, so the root model is
        // changed only in that case; it returns false when no content entry contains the meta
        // class directory or when the generated directory is already registered.
        ModuleRootModificationUtil.modifyModel(finalTagetModule,
                modifiableRootModel -> {
                    final ContentEntry generatedContentRoot = findContentEntry(modifiableRootModel, dtoMetaClassDir.getVirtualFile());
                    if (generatedContentRoot != null) {
                        // Existing source folders are compared to the generated directory by URL;
                        // folders whose file is missing are ignored.
                        Optional<SourceFolder> isAdded = Arrays.stream(generatedContentRoot.getSourceFolders())
                                .filter(
                                        e -> e.getFile() != null && Objects.equals(e.getFile()
                                                .getUrl(), generatedSourcesPsiDir.getVirtualFile()
                                                                                  .getUrl())
                                )
                                .findFirst();
                        if (isAdded.isEmpty()) {
                            // The new root gets an empty package prefix and is flagged as
                            // generated sources, then added as a production SOURCE root of the
                            // content entry found above.
                            JavaSourceRootProperties sourceRootProperties = JpsJavaExtensionService.getInstance()
                                    .createSourceRootProperties("");
                            sourceRootProperties.setForGeneratedSources(true);
                            generatedContentRoot.addSourceFolder(generatedSourcesPsiDir.getVirtualFile(),
                                    JavaSourceRootType.SOURCE, sourceRootProperties);
                            return true;
                        }
                    }
                    return false;
                });
    }

    /**
     * Returns the first content entry whose root is the file itself or one of its ancestors
     * (non-strict check), or null when none contains it.
     */
    @Nullable
    private static ContentEntry findContentEntry(@NotNull final ModuleRootModel model, @NotNull final VirtualFile vFile) {
        final ContentEntry[] contentEntries = model.getContentEntries();
        for (ContentEntry contentEntry : contentEntries) {
            final VirtualFile contentEntryFile = contentEntry.getFile();
            if (contentEntryFile != null && VfsUtilCore.isAncestor(contentEntryFile, vFile, false)) {
                return contentEntry;
            }
        }
        return null;
    }

    /**
     * Walks every dot-separated segment except the last one, the class name, reusing or creating
     * each subdirectory in turn; for "a.b.UserDTO" this yields gen/a/b, and a class in the default
     * package returns the generated root unchanged.
     */
    private static PsiDirectory createPackageDirsIfNeeded(@NotNull final PsiClass dtoPsiClass,
            @NotNull PsiDirectory parentPkgDir) {
        String dtoFQN = dtoPsiClass.getQualifiedName();
        String[] split = dtoFQN.split("\\.");
        for (int i = 0; i < split.length - 1; i++) {
            String pkg = split[i];
            PsiDirectory pkgDir = parentPkgDir.findSubdirectory(pkg);
            if (pkgDir == null) {
                pkgDir = parentPkgDir.createSubdirectory(pkg);
            }
            parentPkgDir = pkgDir;
        }
        return parentPkgDir;
    }

}
