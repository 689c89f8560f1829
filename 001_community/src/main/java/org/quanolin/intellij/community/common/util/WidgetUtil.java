/*
 * Finds `*.widget.json` files whose business-component value resolves to an enum constant, where
 * that constant's response service class inherits a given base class, and offers a quick fix that
 * creates a new widget file from a template. getNearestWidget climbs from a file's directory
 * through findWidgetDirectory, which checks the directory itself, then breadth-first searches its
 * sibling subtrees, then recurses into the parent, stopping at the project base path.
 * existBcOnWidget is the single predicate that decides whether a widget file counts in every one
 * of these searches. CreateWidgetFix picks a template from the widget name and a target directory
 * near an existing widget, then creates the file.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.ide.fileTemplates.actions.CreateFromTemplateActionBase;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiFile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Triple;
import org.quanolin.intellij.community.common.conf.JWidget;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaResourceRootType;

public class WidgetUtil {

	/**
	 * A null children array becomes an empty stream through `Optional.ofNullable(...).stream()`,
	 * so the result is empty both when there are no properties and when none has the
	 * `JWidget.FIELDS` name.
	 */
	public static Optional<JsonProperty> getFieldsFromWidget(PsiFile widgetFile) {
		return Optional.ofNullable(JsonFacade.getChildrenOfType(widgetFile, JsonProperty.class))
				.stream()
				.flatMap(Arrays::stream)
				.filter(Objects::nonNull)
				.filter(property -> JWidget.FIELDS.getName().equals(property.getName()))
				.findFirst();
	}

	/**
	 * Returns null before any widget lookup when the element belongs to no module; otherwise the
	 * nearest widget's BC string is resolved to an enum constant within the element's module.
	 */
	@Nullable
	public static PsiEnumConstant getNearestWidgetBc(
			@NotNull PsiElement psiElement,
			PsiClass basePsiClass
	) {
		final Module module = ModuleUtil.findModuleForPsiElement(psiElement);
		final Project project = psiElement.getProject();
		if (null == module) {
			return null;
		}
		final JsonFile nearestWidget = getNearestWidget(
				psiElement.getContainingFile(),
				basePsiClass
		);
		final String widgetBC = JWidget.getWidgetBC(nearestWidget);
		return EnumBcUtil.getEnumBc(widgetBC, project, module).orElse(null);
	}

	/**
	 * The start file is excluded twice: through `excludedFiles` during the directory search and
	 * through `isEquivalentTo` when listing the chosen directory. The winner is the first
	 * qualifying file in `getFiles()` order, and the module passed on may be null.
	 */
	@Nullable
	public static JsonFile getNearestWidget(@NotNull PsiFile file, PsiClass basePsiClass) {
		final Set<PsiFile> excludedFiles = new HashSet<>();
		excludedFiles.add(file);
		final Module module = ModuleUtil.findModuleForPsiElement(file);
		return Optional.ofNullable(findWidgetDirectory(
				file.getContainingDirectory(),
				excludedFiles,
				basePsiClass,
				module
		))
				.map(PsiDirectory::getFiles)
				.stream()
				.flatMap(Arrays::stream)
				.filter(f -> !f.isEquivalentTo(file))
				.filter(Objects::nonNull)
				.filter(f -> f instanceof JsonFile)
				.filter(f -> f.getName().endsWith(".widget.json"))
				.map(JsonFile.class::cast)
				.filter(f -> existBcOnWidget(f, basePsiClass, module))
				.findFirst()
				.orElse(null);
	}

	/**
	 * Quick fix that turns the name found at the problem element into a new widget file.
	 */
	public final static class CreateWidgetFix implements LocalQuickFix {

		@Nullable
		private static PsiDirectory getWidgetsRootDir(@NotNull Project project, @NotNull Module module) {
			SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
			final List<JsonFile> allWidgetFiles = JWidget.getAllWidgetFiles(project, module);

			// Prefers a widget whose type is `SecondLevelMenu`, falls back to any widget, and
			// yields null when the module has none. The fallback stream is evaluated even when a
			// match exists.
			final JsonFile secondLevelMenu = allWidgetFiles.stream()
					.filter(w -> "SecondLevelMenu".equals(JWidget.getWidgetType(w)))
					.findFirst()
					.orElse(
							allWidgetFiles.stream().findFirst().orElse(null)
					);

			final PsiDirectory widgetExampleDir =
					secondLevelMenu != null
							? secondLevelMenu.getContainingFile().getContainingDirectory()
							: null;

			// find "widgets" directory parent for the found secondLevelMenu example.
			// usually "widgets" directory located near widget 'example'
			PsiDirectory widgetDir = null;
			final String widgetsRootDirName = "widgets";
			// Checks the example's directory, its parent and its grandparent, in that order, for
			// one named `widgets`. For an example at `widgets/menu/sub/x.widget.json` the
			// directory is `sub`, its parent is `menu` and its grandparent is `widgets`, so the
			// grandparent is returned.
			if (widgetExampleDir != null && widgetsRootDirName.equals(widgetExampleDir.getName())) {
				widgetDir = widgetExampleDir;
			} else if (widgetExampleDir != null &&
					widgetExampleDir.getParentDirectory() != null
					&& widgetsRootDirName.equals(widgetExampleDir.getParentDirectory().getName())) {
				widgetDir = widgetExampleDir.getParentDirectory();
			} else if (widgetExampleDir != null
					&& widgetExampleDir.getParentDirectory() != null
					&& widgetExampleDir.getParentDirectory().getParentDirectory() != null
					&& widgetsRootDirName.equals(
					widgetExampleDir.getParentDirectory().getParentDirectory().getName()
			)) {
				widgetDir = widgetExampleDir.getParentDirectory().getParentDirectory();
			}

			// With no `widgets` ancestor within two levels, the example's own directory is used,
			// which is null when no widget exists.
			widgetDir = widgetDir == null ? widgetExampleDir : widgetDir;
			return widgetDir;
		}

		@NotNull
		private static Triple<FileTemplate, String, Properties> getWidgetTemplateData(
				@NotNull Project project,
				@NotNull Module module,
				PsiElement widgetNamePsiElement
		) {

			FileTemplate template;
			final String widgetName = JsonFacade.safeGetValueAsString(widgetNamePsiElement);

			// The first matching substring wins, in the order Form, Info, List. For example,
			// `UserInfoList` has no `Form` but contains `Info`, so it gets `PlatformInfoWidget`.
			// Any other name falls back to the form template.
			if (widgetName.contains("Form")) {
				template = FileTemplateManager.getInstance(project).getJ2eeTemplate("PlatformFormWidget");
			} else if (widgetName.contains("Info")) {
				template = FileTemplateManager.getInstance(project).getJ2eeTemplate("PlatformInfoWidget");
			} else if (widgetName.contains("List")) {
				template = FileTemplateManager.getInstance(project).getJ2eeTemplate("PlatformListWidget");
			} else {
				template = FileTemplateManager.getInstance(project).getJ2eeTemplate("PlatformFormWidget");
			}
			// Empty properties; the template receives no custom variables.
			Properties properties = new Properties();
			return Triple.of(template, widgetName, properties);
		}

		@Override
		public boolean availableInBatchMode() {
			// Creating files is only offered one problem at a time, not in batch runs.
			return false;
		}

		@Override
		public @NotNull String getName() {
			return "Create widget";
		}

		@IntentionFamilyName
		public @NotNull String getFamilyName() {
			return "Create widget";
		}

		@Override
		public @NotNull IntentionPreviewInfo generatePreview(
				@NotNull Project project,
				@NotNull ProblemDescriptor previewDescriptor
		) {
			// No preview is produced, since the fix creates a new file rather than editing the
			// current one.
			return IntentionPreviewInfo.EMPTY;
		}

		@Override
		public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
			try {
				final PsiElement widgetNamePsiElement = descriptor.getPsiElement();
				final Module module = ModuleUtil.findModuleForPsiElement(widgetNamePsiElement);
				if (null == module) {
					return;
				}
				final Triple<FileTemplate, String, Properties> templateData = getWidgetTemplateData(
						project,
						module,
						widgetNamePsiElement
				);
				final FileTemplate template = templateData.getLeft();
				final Properties props = templateData.getRight();
				final String widgetName = templateData.getMiddle();

				final PsiDirectory rootDir = getWidgetsRootDir(project, module);
				// Without any existing widget to anchor on, the new file goes next to the file
				// that contains the name element.
				final PsiDirectory widgetDir = rootDir != null
						? rootDir
						: widgetNamePsiElement.getContainingFile().getContainingDirectory();

				// The file name is the widget name plus the `.widget.json` suffix that every
				// search in this class filters on.
				final PsiElement file = FileTemplateUtil.createFromTemplate(
						template,
						widgetName + ".widget.json",
						props,
						widgetDir
				);

				// The live template is started only when the template enables it and creation
				// returned a PsiFile.
				if (template != null && template.isLiveTemplateEnabled() && file instanceof PsiFile) {
					CreateFromTemplateActionBase.startLiveTemplate(((PsiFile) file));
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static boolean existBcOnWidget(
			JsonFile file,
			PsiClass basePsiClass,
			Module module
	) {
		// Chain: BC string, then enum constant in the module, then response service data, then its
		// class, then a deep inheritance check against `basePsiClass`. An empty or null result at
		// any step gives false.
		return Optional.ofNullable(JWidget.getWidgetBC(file))
				.flatMap(bc -> EnumBcUtil.getEnumBc(bc, file.getProject(), module))
				.map(bc -> ResponseServiceUtils.getResponseServiceDataByBc(
						file.getProject(),
						module,
						bc
				))
				.map(ResponseServiceUtils.ResponseServiceData::responseServicePsiClass)
				.map(sc -> sc.isInheritor(basePsiClass, true))
				.orElse(false);
	}

	@Nullable
	private static PsiDirectory findWidgetDirectory(
			@Nullable PsiDirectory currentDirectory,
			@NotNull Set<PsiFile> excludeFiles,
			PsiClass basePsiClass,
			Module module
	) {
		// Reached after climbing above the file-system root through a null parent.
		if (currentDirectory == null) {
			return null;
		}

		// Stop the upward search at the project root
		final Project project = currentDirectory.getProject();
		final VirtualFile currentVFile = currentDirectory.getVirtualFile();
		final String projectBasePath = project.getBasePath();
		// The search ends at the project's base directory, so widgets there or above are never
		// considered. The comparison is an exact string match on paths.
		if (projectBasePath != null
				&& currentVFile.getPath().equals(projectBasePath)) {
			return null;
		}

		final PsiDirectory foundInCurrent = checkDirectoryForWidgetFiles(
				currentDirectory,
				excludeFiles,
				basePsiClass,
				module
		);
		if (foundInCurrent != null) {
			return foundInCurrent;
		}

		// Siblings are searched before moving up. Subdirectories of the directory being climbed
		// from are never entered, because searchSiblings skips it and each level only scans its
		// own files.
		final PsiDirectory parentDir = currentDirectory.getParentDirectory();
		if (parentDir != null) {
			final PsiDirectory found = searchSiblings(
					parentDir,
					currentDirectory,
					excludeFiles,
					basePsiClass,
					module
			);
			// A sibling result is accepted only if it also passes the same single-directory check.
			if (found != null && checkDirectoryForWidgetFiles(
					found,
					excludeFiles,
					basePsiClass,
					module
			) != null) {
				return found;
			}
		}

		// Recurses one level up; a null parent ends the recursion at the next call.
		return findWidgetDirectory(parentDir, excludeFiles, basePsiClass, module);
	}

	@Nullable
	private static PsiDirectory searchSiblings(
			@NotNull PsiDirectory parentDirectory,
			@NotNull PsiDirectory excludeDirectory,
			@NotNull Set<PsiFile> excludeFile,
			@NotNull PsiClass basePsiClass,
			Module module
	) {
		// Breadth-first, so a qualifying directory closer to the parent wins over a deeper one.
		// `visited` holds paths so each directory is enqueued at most once.
		final Queue<PsiDirectory> queue = new LinkedList<>();
		final Set<String> visited = new HashSet<>();

		for (final PsiDirectory sibling : parentDirectory.getSubdirectories()) {
			if (!sibling.isEquivalentTo(excludeDirectory)
			) {
				queue.add(sibling);
				visited.add(sibling.getVirtualFile().getPath());
			}
		}

		while (!queue.isEmpty()) {
			// Fixes the count of the current level before children are appended to the same queue.
			final int levelSize = queue.size();
			for (int i = 0; i < levelSize; i++) {
				final PsiDirectory current = queue.poll();

				// Widget files are listed again here rather than through
				// checkDirectoryForWidgetFiles, with the same filters.
				final Set<PsiFile> widgetFiles = Arrays.stream(current.getFiles())
						.filter(f -> !excludeFile.contains(f))
						.filter(f -> f.getName().endsWith(".widget.json"))
						.filter(f -> f instanceof JsonFile)
						.filter(f -> existBcOnWidget((JsonFile) f, basePsiClass,
								module
						))
						.collect(Collectors.toSet());
				if (!widgetFiles.isEmpty()) {
					return current;
				}

				// continue tree traversing
				for (PsiDirectory subdir : current.getSubdirectories()) {
					final String subPath = subdir.getVirtualFile().getPath();
					if (!visited.contains(subPath)) {
						queue.add(subdir);
						visited.add(subPath);
					}
				}
			}
		}

		return null;
	}

	@Nullable
	private static PsiDirectory checkDirectoryForWidgetFiles(
			@NotNull PsiDirectory directory,
			@NotNull Set<PsiFile> excludeFiles,
			PsiClass basePsiClass,
			Module module
	) {
		// Looks only at files directly in this directory, not subdirectories, and returns the
		// directory itself when any file that is not excluded qualifies.
		final PsiFile[] allFiles = directory.getFiles();
		final Set<PsiFile> widgetFiles = Arrays.stream(allFiles)
				.filter(f -> !excludeFiles.contains(f))
				.filter(f -> f.getName().endsWith(".widget.json"))
				.filter(f -> f instanceof JsonFile)
				.filter(e -> existBcOnWidget((JsonFile) e, basePsiClass, module))
				.collect(Collectors.toSet());
		if (!widgetFiles.isEmpty()) {
			return directory;
		}
		return null;
	}

	private static boolean isInResourceFolder(
			@NotNull PsiDirectory directory
	) {
		// Directories outside any module are treated as not in a resource folder.
		final Module module = ModuleUtilCore.findModuleForPsiElement(directory);

		if (module == null) {
			return false;
		}

		final VirtualFile dirFile = directory.getVirtualFile();

		final ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
		// Only the module's first content entry is examined. `isAncestor(..., true)` is strict, so
		// a resource root itself returns false and only directories beneath it count.
		for (SourceFolder sourceFolder : rootManager.getContentEntries()[0].getSourceFolders()) {
			if (sourceFolder.getRootType() instanceof JavaResourceRootType) {
				final VirtualFile resourceRoot = sourceFolder.getFile();
				if (resourceRoot != null && VfsUtilCore.isAncestor(resourceRoot, dirFile, true)) {
					return true;
				}
			}
		}

		return false;
	}

}
