/*
 * Ensures a companion meta-model class exists for a DTO class, then adds one generated field to it
 * for each class-typed DTO field. syncDtoMetaModelClass is the entry point. It first looks for a
 * "<Name>_.java" file through findMetaModelClass. If none exists, generateDtoMetaModelClass
 * prepares the module's annotation-processor output directory, registers it as a generated source
 * root, creates package directories matching the DTO's package and fills a file template.
 * findModule ties a class's file to one module for every step and throws when no module contains
 * it.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.compiler.CompilerConfiguration;
import com.intellij.compiler.CompilerConfigurationImpl;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.ide.util.DirectoryUtil;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.compiler.CompilerPaths;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootModel;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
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
import org.quanolin.intellij.community.wigdet.fields.field.generator.TemplatesKt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaSourceRootProperties;
import org.jetbrains.jps.model.java.JavaSourceRootType;
import org.jetbrains.jps.model.java.JpsJavaExtensionService;
import org.jetbrains.jps.model.java.compiler.ProcessorConfigProfile;

public class DtoMetaModelUtil {

  /**
   * Returns the meta class's qualified name paired with true, and requireNonNull throws if the
   * meta class has none. Fields whose type is not a PsiClassType, such as int or arrays, are
   * skipped.
   */
  @NotNull
  public static Pair<String, Boolean> syncDtoMetaModelClass(
      @NotNull PsiClass dtoPsiClass,
      @NotNull JavaPsiFacade javaPsiFacade,
      @NotNull GlobalSearchScope scp
  ) {

      Project project = dtoPsiClass.getProject();

      // Resolved before the write action, so a PlatformValidationException from lookup or
      // generation leaves the meta class without new fields.
      PsiClass dtoMetaPsiClz = getOrGenerateMetaModelClass(dtoPsiClass);

      // Looked up from the meta class's own file, which may sit in the generated-sources root
      // rather than beside the DTO.
      Module module = findModule(dtoMetaPsiClz, project);
      String pkg = Cache.getPlatformRootPackageWithoutDot(project, module); //platform root pkg

      // PSI edits need a write action. Each field gets its own one-element list and its own
      // addFieldWithAnnotaions call, so fields are added one at a time in the order getFields
      // returns them.
      ApplicationManager.getApplication().runWriteAction(() -> {
          Arrays.stream(dtoPsiClass.getFields()).forEach(field -> {
              List<FieldWithAnnotation> dtoMetaModelFields = new ArrayList<>();
              PsiType fieldType = field.getType();
              if (fieldType instanceof PsiClassType) {
                  PsiClassType type = (PsiClassType) fieldType;
                  String dtoField = TemplatesKt.getDtoMetaModelFieldBasic(dtoPsiClass, pkg, field.getName(), type);
                  FieldWithAnnotation fieldWithAnnotation = new FieldWithAnnotation();
                  fieldWithAnnotation.setField(dtoField);
                  dtoMetaModelFields.add(fieldWithAnnotation);
                  ClassCommon.addFieldWithAnnotaions(project, dtoMetaPsiClz, dtoMetaModelFields);
              }
          });
      });

      return Pair.pair(Objects.requireNonNull(dtoMetaPsiClz.getQualifiedName()), true);
  }


  @NotNull
  private static PsiClass getOrGenerateMetaModelClass(@NotNull PsiClass dtoPsiClass) {

      PsiClass aClass = findMetaModelClass(dtoPsiClass);
      if (aClass != null) {
          return aClass;
      }
      PsiClass dtoMetaPsiClz = generateDtoMetaModelClass(dtoPsiClass, "PlatformEmptyDTO_");
      return dtoMetaPsiClz;

  }


  /**
   * Searches for the file name "<simple name>_.java" (UserDto gives UserDto_.java) in the DTO
   * module's scope, including dependencies and libraries. Only the first matching file and its
   * first top-level class are used. Returns null when no file or no class is found, and the cast
   * expects the match to be a Java file.
   */
  @Nullable
  private static PsiClass findMetaModelClass(PsiClass dtoPsiClass) {

      PsiFile[] files = FilenameIndex.getFilesByName(
              dtoPsiClass.getProject(),
              dtoPsiClass.getName() + "_.java",
              GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(findModule(dtoPsiClass, dtoPsiClass.getProject()))
      );

      
      if (files.length == 0) {
          return null;
      }
      PsiJavaFile psiFile = (PsiJavaFile) files[0];

      PsiClass[] classes = psiFile.getClasses();
      if (classes.length != 0) {
          return classes[0];
      }
      return null;
  }


  /**
   * The steps run in a fixed order: check annotation processing, resolve the generation path,
   * create directories, register the source root, check again for an existing class, then create
   * one from the template.
   */
  @NotNull
  private static PsiClass generateDtoMetaModelClass(@NotNull PsiClass dtoPsiClass, @NotNull String templateName)
      throws PlatformValidationException {

      Project project = dtoPsiClass.getProject();

      Module tagetModule = findModule(dtoPsiClass, project);
      com.intellij.compiler.CompilerConfiguration config = com.intellij.compiler.CompilerConfiguration.getInstance(project);
      ProcessorConfigProfile profile = config.getAnnotationProcessingConfiguration(tagetModule);
      // When the module's profile is disabled, it is the project's default processor profile that
      // gets enabled, not the profile read above.
      boolean enabled = profile.isEnabled();
      if (!enabled) {
          CompilerConfigurationImpl compilerConfiguration = (CompilerConfigurationImpl) CompilerConfiguration.getInstance(project);
          ProcessorConfigProfile defaultProcessorProfile = compilerConfiguration.getDefaultProcessorProfile();
          defaultProcessorProfile.setEnabled(true);
      }

      // false selects the production output path rather than the test one; a null path aborts
      // generation with an exception.
      String genPath = CompilerPaths.getAnnotationProcessorsGenerationPath(tagetModule, false);
      if (genPath == null) {
          throw new PlatformValidationException("Please, enable 'java annotation processing' and specify production gen path." +
              " Auto add field is not available till this is done", null, project);
      }

      Application app = ApplicationManager.getApplication();
      PsiDirectory generatedSourcesPsiDir = app.runWriteAction((Computable<PsiDirectory>) () -> {
          // Separators are normalised to '/' before missing directories are created, e.g. C:\p\gen
          // becomes C:/p/gen.
          String fixUpSeparators = genPath.replace(File.separatorChar, '/');
          return DirectoryUtil.mkdirs(PsiManager.getInstance(project), fixUpSeparators);
      });

      PsiDirectory dtoMetaClassDir = app.runWriteAction((Computable<PsiDirectory>) () -> {
          return createPackageDirsIfNeeded(dtoPsiClass, generatedSourcesPsiDir);
      });

      addGeneratedSourcesDirToProjectStructureIfNeeded(tagetModule, dtoMetaClassDir, generatedSourcesPsiDir);

      // Checked again once the directories exist, so a file with the expected name that is already
      // present is returned rather than created a second time.
      PsiClass dtoMetaModelClass = findMetaModelClass(dtoPsiClass);
      if (dtoMetaModelClass != null) {
          return dtoMetaModelClass;
      }

      try {
          FileTemplate template = FileTemplateManager.getInstance(dtoPsiClass.getProject()).getJ2eeTemplate(templateName);
          Properties props = getProperties(dtoPsiClass);


          // The new file name comes from the DTO's file, not its class (UserDto.java gives
          // UserDto_.java). It matches the name findMetaModelClass searches for only when the
          // class and file names agree.
          PsiClass pc = (PsiClass) FileTemplateUtil.createFromTemplate(template,
                  dtoPsiClass.getContainingFile().getName().replace(".java", "") + "_.java", props, dtoMetaClassDir);

          return pc;
      } catch (Exception e) {
          throw new PlatformValidationException("DTO_ creation for <a href=\"1\">class</a> from template " + templateName + " was not successfull." +
                  " Auto add field is not available", dtoPsiClass, e, project);
      }

  }

  /**
   * The module whose files with the DTO's file name include the DTO's own file. No match throws.
   */
  @NotNull
  private static Module findModule(@NotNull PsiClass dtoPsiClass, Project project) {

      String fileName = dtoPsiClass.getContainingFile().getName();

      Module[] modules = ModuleManager.getInstance(project).getModules();
      Module tagetModule = null;
      // Every module is checked, so if several contain the file, the last one in getModules order
      // wins.
      for (Module module : modules) {
          GlobalSearchScope moduleScope = module.getModuleScope();
          Collection<VirtualFile> virtualFilesByName = FilenameIndex.getVirtualFilesByName(fileName, moduleScope);
          if (virtualFilesByName.contains(dtoPsiClass.getContainingFile().getVirtualFile())) {
              tagetModule = module;
          }
      }
      if (tagetModule != null) {
          return tagetModule;
      }

      throw new PlatformValidationException("DTO_ creation for  <a href=\"1\">class</a> was not successfull. Target folder not found. Auto add field is not available", dtoPsiClass, project);
  }


  /**
   * SHORT_CLASS_NAME is the only template variable set, and it holds the DTO's simple class name.
   */
  @NotNull
  private static Properties getProperties(@NotNull PsiClass dtoPsiClass) {
      Properties props = new Properties();
      props.setProperty("SHORT_CLASS_NAME", dtoPsiClass.getName());
      return props;
  }


  /**
   * Inside modifyModel, returning true commits the model and false discards it, so the project
   * structure changes only when a folder is added. The content entry used is the one containing
   * the package directory, and nothing is registered if none does. An existing source folder is
   * recognised by URL. A new one is added as a generated Java source root with an empty package
   * prefix.
   */
  private static void addGeneratedSourcesDirToProjectStructureIfNeeded(Module finalTagetModule, PsiDirectory dtoMetaClassDir, PsiDirectory generatedSourcesPsiDir) {
      com.intellij.openapi.roots.ModuleRootModificationUtil.modifyModel(finalTagetModule, modifiableRootModel -> {
          ContentEntry generatedContentRoot = findContentEntry(modifiableRootModel, dtoMetaClassDir.getVirtualFile());
          if (generatedContentRoot != null) {
              Optional<SourceFolder> isAdded = Arrays.stream(generatedContentRoot.getSourceFolders()).filter(e -> e.getFile() != null && Objects.equals(e.getFile().getUrl(), generatedSourcesPsiDir.getVirtualFile().getUrl())).findFirst();

              if (isAdded.isEmpty()) {
                  JavaSourceRootProperties sourceRootProperties = JpsJavaExtensionService.getInstance().createSourceRootProperties("");
                  sourceRootProperties.setForGeneratedSources(true);
                  generatedContentRoot.addSourceFolder(generatedSourcesPsiDir.getVirtualFile(), JavaSourceRootType.SOURCE, sourceRootProperties);
                  return true;
              }
          }

          return false;
      });
  }

  /**
   * Returns the first content entry whose root is vFile itself or one of its ancestors (strict is
   * false), or null when no entry covers it.
   */
  @Nullable
  private static ContentEntry findContentEntry(@NotNull ModuleRootModel model, @NotNull VirtualFile vFile) {

      ContentEntry[] contentEntries = model.getContentEntries();
      for (ContentEntry contentEntry : contentEntries) {
          VirtualFile contentEntryFile = contentEntry.getFile();
          if (contentEntryFile != null && VfsUtilCore.isAncestor(contentEntryFile, vFile, false)) {
              return contentEntry;
          }
      }

      return null;
  }

  /**
   * Walks every segment of the qualified name except the last one, the class name, reusing or
   * creating each subdirectory; com.acme.UserDto under gen yields gen/com/acme. It needs a write
   * action because it may create directories.
   */
  private static PsiDirectory createPackageDirsIfNeeded(@NotNull PsiClass dtoPsiClass, @NotNull PsiDirectory parentPkgDir) {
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
