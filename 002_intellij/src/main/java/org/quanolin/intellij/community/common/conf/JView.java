/*
 * Reads and edits view JSON files through the IDE's PSI tree. It handles three top-level strings
 * (name, title and url) and a widgets array of objects. getAllViews finds the view files of a
 * module scope, and getAllInjectedViewNames turns each file's name into an injected named element
 * wrapped in a ViewLookupItem; both results are cached per module. The link and autocompletion
 * helpers match a typed value against those items, and one of them first narrows the items to the
 * view names that a screen file lists. The widget search runs in stages: find view files that
 * reference a widget's injected name, resolve each widget listed there through JWidget, keep those
 * whose widget file has a matching bc string, and map them back to the view's own widget-name
 * literals.
 */
package org.quanolin.intellij.community.common.conf;

import static org.quanolin.intellij.community.common.util.JsonFacade.getChildrenOfTypeAsList;
import static org.quanolin.intellij.community.common.util.JsonFacade.getTopLevelObject;
import static org.quanolin.intellij.community.common.util.JsonFacade.safeGetPropertyValueOfType;
import static org.quanolin.intellij.community.common.util.JsonFacade.safeGetValue;
import static org.quanolin.intellij.community.common.util.JsonFacade.safeSetTopLevelPropertyIfChanged;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonNumberLiteral;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.quanolin.intellij.community.common.util.Common;
import org.quanolin.intellij.community.common.util.JsonElementGenerator;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.quanolin.intellij.community.common.util.SearchScopeUtil;
import org.quanolin.intellij.community.injection.SimpleLangToMetaFilesValueInjector;
import org.quanolin.intellij.community.language.SimpleNamedElement;
import org.quanolin.intellij.community.screen.view.ViewNameReferenceContributor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JView {

	public static final String VIEW_JSON = ".view.json";
	/**
	 * The dotless form is what getAllViewsNoCache passes to FilenameIndex.getAllFilesByExt as the
	 * extension; VIEW_JSON is used to build the name pattern.
	 */
	public static final String NO_LEADING_DOT_VIEW_JSON = "view.json";

	public static final JsonTag<JsonStringLiteral> NAME =
			new JsonTag<>("name", JsonStringLiteral.class, null);

	/**
	 * Matches the value of a "name" property, built from the NAME key and the .view.json suffix;
	 * it is shared by reference contributors elsewhere.
	 */
	public static final PsiElementPattern.Capture<JsonValue> VIEW_NAME_REF_PATTERN = Common.createPropertyValuePattern(NAME.getName(), VIEW_JSON);

	public static String getName(@Nullable JsonFile file) {
		JsonObject topLevelObject = getTopLevelObject(file);
		JsonStringLiteral name = safeGetPropertyValueOfType(topLevelObject, NAME);
		return safeGetValue(name);
	}

	public static final JsonTag<JsonStringLiteral> TITLE =
			new JsonTag<>("title", JsonStringLiteral.class, null);

	public static String getTitle(@Nullable JsonFile file) {
		JsonObject topLevelObject = getTopLevelObject(file);
		JsonStringLiteral title = safeGetPropertyValueOfType(topLevelObject, TITLE);
		return safeGetValue(title);
	}

	/**
	 * Returns null when the file is null or belongs to no module, since the injector needs a
	 * module; otherwise it resolves the top-level name literal the same way
	 * getAllInjectedViewNamesNoCache does.
	 */
	public static SimpleNamedElement getInjectedName(@Nullable JsonFile file) {
		if (file == null) {
			return null;
		}
		JsonObject topLevelObject = getTopLevelObject(file);
		JsonStringLiteral name = safeGetPropertyValueOfType(topLevelObject, NAME);
		Project project = file.getProject();
		Module module = ModuleUtil.findModuleForPsiElement(file);
		if (module == null) {
			return null;
		}
		return getViewFileInjectedName(project, module, name);
	}

	public static final JsonTag<JsonStringLiteral> URL =
			new JsonTag<>("url", JsonStringLiteral.class, null);


	/**
	 * Swaps only the part of the url after its single "view" segment. For example,
	 * "/app/view/orders" with newValue "users" splits into ["/app/", "/orders"], and because
	 * "/orders" differs from "users" the url becomes "/app/view/users".
	 */
	public static void setUrlViewIfChanged(JsonFile jsonFile, String newValue) {
		String propName = URL.getName();
		// Guards against a non-string value type on the URL tag; with the declaration above this
		// check always passes.
		if (!JsonStringLiteral.class.isAssignableFrom(URL.valueType())) {
			return;
		}
		String url = getUrl(jsonFile);
		if (url != null) {
			String[] split = url.split("view");
			// Urls with no "view", with "view" more than once, or ending in "view" (String.split
			// drops trailing empty parts, which leaves one part) are left unchanged.
			if (split.length == 2 && !Objects.equals(split[1], newValue)) {
				safeSetTopLevelPropertyIfChanged(jsonFile, propName, split[0] + "view/" + newValue);
			}
		}
	}

	public static void setNameTagIfChanged(JsonFile jsonFile, String newValue) {
		String propName = NAME.getName();
		if (!JsonStringLiteral.class.isAssignableFrom(NAME.valueType())) {
			return;
		}
		safeSetTopLevelPropertyIfChanged(jsonFile, propName, newValue);
	}

	public static String getUrl(@Nullable JsonFile file) {
		JsonObject topLevelObject = getTopLevelObject(file);
		JsonStringLiteral url = safeGetPropertyValueOfType(topLevelObject, URL);
		return safeGetValue(url);
	}

	/**
	 * The list is cached on the module and recomputed after any PSI modification or project root
	 * change, because view names can change when file contents are edited.
	 */
	public static List<ViewLookupItem> getAllInjectedViewNames(@NotNull Project project, @NotNull Module module) {
		CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
		return valuesManager.getCachedValue(module, () -> new CachedValueProvider.Result<>(
				getAllInjectedViewNamesNoCache(module),
				PsiModificationTracker.MODIFICATION_COUNT,
				ProjectRootManager.getInstance(module.getProject())
		));
	}


	/**
	 * View files whose name literal yields no injected element are dropped, so the list can be
	 * shorter than the number of view files.
	 */
	private static List<ViewLookupItem> getAllInjectedViewNamesNoCache(@NotNull Module module) {
		@NotNull Project project = module.getProject();
		GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
		List<JsonFile> allViewFiles = getAllViewFiles(scp, project, module);
		return allViewFiles.stream().map(file -> {
					JsonObject topLevelObject = getTopLevelObject(file);
					JsonStringLiteral name = JsonFacade.safeGetPropertyValueOfType(topLevelObject, NAME);
					SimpleNamedElement viewFileInjectedName = getViewFileInjectedName(project, module, name);
					if (viewFileInjectedName == null) {
						return null;
					}
					ViewLookupItem viewLookupItem = new ViewLookupItem(viewFileInjectedName);
					viewLookupItem.title = getTitle(file);
					return viewLookupItem;
				})
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * Works like getLinkAndAutocompletionByViewName, but limited to the views that the given
	 * screen file mentions.
	 */
	@NotNull
	public static Pair<Optional<? extends PsiNamedElement>, List<ViewLookupItem>> getLinkAndAutocompletionByViewNameAndScreen(
			@NotNull String value,
			@NotNull JsonFile screenFile,
			@NotNull Project project,
			@NotNull Module module
	) {
		Pair<Optional<? extends PsiNamedElement>, List<ViewLookupItem>> linkAndAutocompletionByViewName = getLinkAndAutocompletionByViewName(value, project, module);
		List<JsonStringLiteral> screenViews = getScreenViews(screenFile);
		// Keeps an item only when its injected name equals the string value of at least one
		// view-name literal in the screen file.
		List<ViewLookupItem> autocomplete = linkAndAutocompletionByViewName.getSecond()
				.stream()
				.filter(Objects::nonNull)
				.filter(e -> screenViews.stream().anyMatch(screenView -> Objects.equals(e.injectedNamedElement.getName(), safeGetValue(screenView))))
				.toList();
		// Optional.map turns the returned null into an empty Optional, so a view that exists but
		// is not listed in the screen gives no link.
		Optional<? extends PsiNamedElement> link = linkAndAutocompletionByViewName.getFirst().map(e -> {
			if (e.getName() != null && screenViews  .stream().anyMatch(screenView -> e.getName().equals(safeGetValue(screenView)  ))) {
				return e;
			}
			return null;
		});
		return Pair.pair(link, autocomplete);
	}

	@NotNull
	private static List<JsonStringLiteral> getScreenViews(@NotNull JsonFile screenFile) {
		List<JsonStringLiteral> screenViews = new ArrayList<>();
		PsiTreeUtil.processElements(screenFile, e -> {
			// Collects every string literal matched by the screen view-name pattern; returning
			// true makes processElements walk the whole file instead of stopping at the first
			// match.
			if (ViewNameReferenceContributor.Holder.SCREEN_VIEW_NAME_PATTERN.accepts(e) && e instanceof JsonStringLiteral liE) {
				screenViews.add(liE);
			}
			return true;
		});
		return screenViews;
	}


	@NotNull
	public static Pair<Optional<? extends PsiNamedElement>, List<ViewLookupItem>> getLinkAndAutocompletionByViewName(
			@NotNull String value,
			@NotNull Project project,
			@NotNull Module module
	) {
		// The link is the first item whose name equals value exactly. The autocompletion list
		// holds all items whatever value is, copied so that changes by callers do not touch the
		// cached list.
		List<ViewLookupItem> allInjectedViewNames = getAllInjectedViewNames(project, module);
		Optional<PsiNamedElement> link = allInjectedViewNames.stream()
				.filter(e -> Objects.equals(value, e.injectedNamedElement.getName()))
				.map(e -> e.injectedNamedElement)
				.findFirst();
		List<ViewLookupItem> autocomplete = new ArrayList<>(allInjectedViewNames);
		return Pair.pair(link, autocomplete);
	}

	public static final JsonTag<JsonArray> WIDGETS =
			new JsonTag<>("widgets", JsonArray.class, JsonObject.class);

	public static final JsonTag<JsonStringLiteral> WIDGETS_WIDGET_NAME =
			new JsonTag<>("widgets.widgetName", JsonStringLiteral.class, null);

	public static final JsonTag<JsonNumberLiteral> WIDGETS_WIDGET_POSITION =
			new JsonTag<>("widgets.position", JsonNumberLiteral.class, null);

	@NotNull
	public static Optional<@Nullable Double> getViewWidgetPosition(@NotNull JsonObject el) {
		// Empty when the widget object has no numeric position.
		return Optional.ofNullable(safeGetValue(safeGetPropertyValueOfType(el, WIDGETS_WIDGET_POSITION)));
	}

	public static Pair<JsonArray, List<JsonObject>> getAllViewWidgets(JsonFile jsonFile) {
		JsonObject topLevelValue = getTopLevelObject(jsonFile);
		JsonArray widgets = safeGetPropertyValueOfType(topLevelValue, WIDGETS);
		// Filters the widgets array to its object children, so entries that are not objects are
		// skipped.
		List<JsonObject> widgetsItems = getChildrenOfTypeAsList(widgets, WIDGETS.arrayItemType());
		return new Pair<>(widgets, widgetsItems);
	}

	@NotNull
	public static List<JsonFile> getAllViewFiles(@NotNull GlobalSearchScope scp, @NotNull Project project, @NotNull Module module) {
		// The scp argument is not consulted; files come from the cached getAllViews and are cast
		// to JsonFile.
		return getAllViews(project, module).stream()
				.map(vf -> PsiManager.getInstance(project).findFile(vf))
				.map(JsonFile.class::cast)
				.collect(Collectors.toList());
	}

	@Nullable
	public static SimpleNamedElement getViewFileInjectedName(
			@NotNull Project project,
			@NotNull Module module,
			@Nullable JsonStringLiteral nameInViewFile
	) {
		return SimpleLangToMetaFilesValueInjector.getInjectedName(project, module, nameInViewFile);
	}


	/**
	 * Inserts a widget object whose position is fixed at 2 and gridWidth at 24. Nothing happens
	 * when the view has no widgets property.
	 */
	public static void addWidgetToView(@NotNull String widgetName, @NotNull JsonFile viewFile) {
		Project project = viewFile.getProject();
		JsonArray rows = safeGetPropertyValueOfType(getTopLevelObject(viewFile), WIDGETS);
		String newRowValue = " \n" +
				"      \"widgetName\": \"" + widgetName + "\",\n" +
				"      \"position\": 2,\n" +
				"      \"gridWidth\": 24\n" +
				"    ";
		JsonElementGenerator json = new JsonElementGenerator(project);
		JsonObject newRowObject = json.createObject(newRowValue);
		JsonArray rowsValue = json.createArrayOfObjects(List.of(newRowObject.getText()));
		if (rows != null) {
			// For an empty array, the whole array is replaced by a freshly generated one-element
			// array instead of having the object added to it.
			if (!rows.getValueList().isEmpty()) {
				// insert the new widget as the first element, followed by a separating comma
				rows.addBefore(newRowObject, rows.getValueList().get(0));
				// This runs after addBefore, so index 0 is now the new object and the comma lands
				// between it and the former first entry.
				rows.addAfter(json.createComma(), rows.getValueList().get(0));
			} else {
				rows.replace(rowsValue);
			}
		}
	}

	/**
	 * Composes two steps: first find the view files that reference the widget, then, in each of
	 * them, keep the widget-name literals whose widget file carries the given bc.
	 */
	@NotNull
	public static List<Result> getAllViewsByWidgetInjectedNameAndAllWidgetsThatHaveBc(
			@NotNull String bc,
			@NotNull Project project,
			@NotNull Module module,
			@NotNull PsiElement widgetFileInjectedName
	) {
		List<ImmutablePair<JsonFile, PsiElement>> viewFilesThatWidgetReferences = getAllViewsByWidgetName(
				project, module, widgetFileInjectedName
		);
		return getViewToAllWidgetsInThisViewThatHaveBc(
				viewFilesThatWidgetReferences, bc, project, module
		);
	}

	/**
	 * Pairs an injected view name with the view's optional title for code completion.
	 */
	public static class ViewLookupItem {
		@NotNull
		public final PsiNamedElement injectedNamedElement;
		public String title;

		public ViewLookupItem(@NotNull PsiNamedElement injectedNamedElement) {
			this.injectedNamedElement = injectedNamedElement;
		}

		public LookupElement mapToLookupElement() {
			// The type text "title: …" appears only when a title was set; otherwise no type text
			// is shown.
			return LookupElementBuilder.create(injectedNamedElement)
					.withIcon(AllIcons.FileTypes.Json)
					.withTypeText(title == null ? null : "title: " + title);
		}
	}

	/**
	 * The file list is invalidated only by VFS structure changes or root changes, so editing the
	 * content of a view file keeps it cached.
	 */
	public static Collection<VirtualFile> getAllViews(@NotNull Project project, @NotNull Module module) {
		CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
		return valuesManager.getCachedValue(module,
				() -> new CachedValueProvider.Result<>(getAllViewsNoCache(module),
						VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS,
						ProjectRootManager.getInstance(module.getProject())
				));
	}

	private static Collection<VirtualFile> getAllViewsNoCache(@NotNull Module module) {
		@NotNull Project project = module.getProject();
		GlobalSearchScope scope = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
		return FilenameIndex.getAllFilesByExt(project, NO_LEADING_DOT_VIEW_JSON, scope);
	}

	public static boolean referenceExistsByWidgetName(
			@NotNull Project project,
			@NotNull Module module,
			@Nullable PsiElement widgetFileInjectedName
	) {
		if (widgetFileInjectedName == null) {
			return false;
		}
		// The search is limited to view files and excludes libraries; findFirst lets it stop at
		// the first hit instead of collecting all references.
		GlobalSearchScope scope = GlobalSearchScope.filesWithoutLibrariesScope(project, getAllViews(project, module));
		Query<PsiReference> searchAllViewsReferencingWidgetFileInjectedName = ReferencesSearch.search(widgetFileInjectedName, scope, true);

		PsiReference first = searchAllViewsReferencingWidgetFileInjectedName.findFirst();
		return first != null;
	}

	@NotNull
	public static List<ImmutablePair<JsonFile, PsiElement>> getAllViewsByWidgetName(
			@NotNull Project project,
			@NotNull Module module,
			@Nullable PsiElement widgetFileInjectedName
	) {
		if (widgetFileInjectedName == null) {
			return new ArrayList<>();
		}
		Collection<VirtualFile> allViewFiles = getAllViews(project, module);

		GlobalSearchScope viewFilesScope = GlobalSearchScope.filesWithoutLibrariesScope(project, allViewFiles);
		Query<PsiReference> searchAllViewsReferencingWidgetFileInjectedName = ReferencesSearch.search(widgetFileInjectedName, viewFilesScope, true);

		// Each reference becomes a (containing view file, referencing element) pair, so a view
		// that references the widget twice appears twice.
		return searchAllViewsReferencingWidgetFileInjectedName.findAll().stream()
				.map(PsiReference::getElement)
				.map(e -> new ImmutablePair<>((JsonFile) e.getContainingFile(), e))
				.collect(Collectors.toList());
	}

	/**
	 * Produces one Result per input pair, even when a view has no matching widgets, in which case
	 * its list is empty.
	 */
	@NotNull
	public static List<Result> getViewToAllWidgetsInThisViewThatHaveBc(
			@NotNull List<ImmutablePair<JsonFile, PsiElement>> viewFiles,
			@NotNull String bc,
			@NotNull Project project,
			@NotNull Module module
	) {

		return viewFiles
				.stream()
				.map(viewFileThatWidgetReferences -> {
					JsonArray viewFileWidgetsArray = safeGetPropertyValueOfType(getTopLevelObject(viewFileThatWidgetReferences.getLeft()), JView.WIDGETS);
					List<JsonObject> viewFileWidgetsObjects = getChildrenOfTypeAsList(viewFileWidgetsArray, JView.WIDGETS.arrayItemType());
					// Widgets without a string widgetName give null entries here, which later
					// steps filter out.
					List<JsonStringLiteral> viewFileWidgetsNames = viewFileWidgetsObjects.stream()
							.map(viewWidgetsObject -> (JsonStringLiteral) safeGetPropertyValueOfType(viewWidgetsObject, JView.WIDGETS_WIDGET_NAME))
							.toList();
					// Resolves each view widget name through JWidget and then takes the injection
					// host, which is the literal in the widget file; unresolved names become null.
					List<? extends PsiElement> widgetFileWidgetNames = viewFileWidgetsNames.stream()
							.filter(Objects::nonNull)
							.map(widgetName -> JWidget.getLinkAndAutocompletionByWidgetName(
											JsonFacade.getValue(widgetName),
											project,
											module
									)
											.getFirst()
											.map(link -> InjectedLanguageManager.getInstance(project).getInjectionHost(link))
											.orElse(null)
							).toList();
					List<? extends PsiElement> widgetFileWidgetNamesWithBcEqualToBc = widgetFileWidgetNames
							.stream()
							.filter(Objects::nonNull)
							.filter(widgetNameInWidgetFile -> {
								JsonFile widgetFile = (JsonFile) widgetNameInWidgetFile.getContainingFile();
								JsonObject widgetFileTopLevelObject = getTopLevelObject(widgetFile);
								JsonValue widgetFileBc = safeGetPropertyValueOfType(widgetFileTopLevelObject, JWidget.BC);
								// Only a bc value that is a string literal and equals bc exactly
								// passes; a missing or non-string bc drops the widget.
								return widgetFileBc instanceof JsonStringLiteral liWidgetFileBc && Objects.equals(bc, JsonFacade.getValue(liWidgetFileBc));
							})
							.toList();

					// When a view lists the same widget name twice, the merge function keeps the
					// first literal.
					Map<String, ? extends PsiElement> viewFileWidgetsNamesStringToPsiMap = viewFileWidgetsNames.stream()
							.filter(Objects::nonNull)
							.collect(Collectors.toMap(JsonFacade::getValue, viewWidgetsName -> viewWidgetsName, (e1, e2) -> e1));
					// Maps each kept widget-file literal back to the view's literal with the same
					// value. For example, a view listing "a", "b", "a" where only widget a has bc
					// "X" gives, for bc "X", the first "a" literal twice. Hosts that are not
					// string literals add null entries.
					List<? extends PsiElement> result = widgetFileWidgetNamesWithBcEqualToBc.stream()
							.filter(Objects::nonNull)
							.map(widgetFileWidgetNameWithBcEqualToBc -> {
								if (widgetFileWidgetNameWithBcEqualToBc instanceof JsonStringLiteral li) {
									return viewFileWidgetsNamesStringToPsiMap.getOrDefault(JsonFacade.getValue(li), null);
								}
								return null;
							})
							.collect(Collectors.toList());
					return new Result(viewFileThatWidgetReferences.getLeft(), result);
				}).collect(Collectors.toList());
	}

	/**
	 * Holds a view file and the widget-name literals in it that passed the bc filter.
	 */
	public record Result(@NotNull JsonFile view, @NotNull List<? extends PsiElement> widgetNames) {
	}
}
