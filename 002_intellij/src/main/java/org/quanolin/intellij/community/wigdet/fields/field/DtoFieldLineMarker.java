/*
 * Adds a gutter icon to each field declared in a Java class whose top-level class inherits from
 * the platform's DataResponseDTO class, so the user can jump to uses of that field in widget
 * files. The base class is found by a name built from the project's platform root package, within
 * a module scope that includes libraries. The navigation targets are computed lazily: references
 * to the field are searched only within the widget files JWidget reports for the module. With no
 * reference found, the field itself is the target.
 */
package org.quanolin.intellij.community.wigdet.fields.field;

import com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo;
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerProvider;
import com.intellij.codeInsight.navigation.NavigationGutterIconBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiUtil;
import com.intellij.util.Query;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.SearchScopeUtil;
import org.jetbrains.annotations.NotNull;

public class DtoFieldLineMarker extends RelatedItemLineMarkerProvider {

	@Override
	protected void collectNavigationMarkers(final @NotNull PsiElement element,
			final @NotNull Collection<? super RelatedItemLineMarkerInfo<?>> result
	) {
		// Only field declarations get a marker; every other element is skipped at once.
		if (!(element instanceof PsiField)) {
			return;
		}
		final Project project = element.getProject();

		if (element.getContainingFile() instanceof PsiJavaFile) {
			Module module = ModuleUtil.findModuleForPsiElement(element);
			// Without a module neither the search scope nor the platform root package can be
			// derived, so no marker is added.
			if (module == null) {
				return;
			}
			PsiClass topLevelClass = PsiUtil.getTopLevelClass(element);
			final GlobalSearchScope scope = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module,
					module.getProject());
			// The scope includes libraries, so the base class is found even when it comes from a
			// dependency.
			PsiClass aClass = JavaPsiFacade.getInstance(project)
					.findClass(Cache.getPlatformRootPackageWithoutDot(project, module) + ".api.data.dto.DataResponseDTO",
							scope);
			// The inheritance check is deep, so indirect subclasses of the base class also get
			// markers.
			if (topLevelClass == null
					|| aClass == null
					|| !topLevelClass.isInheritor(aClass, true)) {
				return;
			}

			NavigationGutterIconBuilder<PsiElement> b =
					NavigationGutterIconBuilder.create(AllIcons.Nodes.Weblistener)
							.setAlignment(GutterIconRenderer.Alignment.LEFT)
							.setTargets(NotNullLazyValue.createValue(() -> {
								PsiField field = (PsiField) element;
								Collection<VirtualFile> files = JWidget.getAllWidgets(project, module);
								// Restricts the search to the widget files alone, excluding
								// libraries, so Java usages of the field are not listed.
								final GlobalSearchScope metaFilesScope = GlobalSearchScope.filesWithoutLibrariesScope(
										project, files);
								Query<PsiReference> search = ReferencesSearch.search(
										field, metaFilesScope, true
								);
								List<PsiElement> collect = search.findAll()
										.stream()
										.map(PsiReference::getElement)
										.collect(Collectors.toList());
								// Falls back to the field itself, so the target list is never
								// empty and a click always has somewhere to go.
								return collect.isEmpty() ? List.of(element) : collect;
							}))
							.setCellRenderer(() -> new PlatformWidgetPsiElementCellRenderer())
							.setTooltipText("Navigate to usages");
			result.add(b.createLineMarkerInfo(element.getLastChild()));
		}
	}
}
