/*
 * Reads, edits and searches the module's view.json files. JsonTag constants name their properties,
 * and JsonFacade helpers read those properties from the top-level object. View names are turned
 * into injected named elements through SimpleLangToMetaFilesValueInjector and collected per module
 * in a cache. That list becomes a link plus an autocompletion list, which can be narrowed to the
 * views a screen file lists. In the other direction, view files that reference a widget's injected
 * name are found by reference search. For each such view, the widget entries whose widget file
 * carries a given bc string are picked out. The file list is cached against VFS structure changes,
 * and the name list against any PSI change.
 */
package org.quanolin.intellij.community.common.conf;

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

/**
 * Stateless holder of static helpers, tag constants and the two small result types used by
 * callers.
 */
public class JView {

  /**
   * The bare form is passed as the extension to FilenameIndex.getAllFilesByExt. The dotted form is
   * used when building the name-value pattern.
   */
  public static final String NO_LEADING_DOT_VIEW_JSON = "view.json";
  public static final String VIEW_JSON = "." + NO_LEADING_DOT_VIEW_JSON;

  /**
   * The third argument is the array item type. It is null for scalar tags and set only for
   * WIDGETS, where getChildrenOfTypeAsList uses it.
   */
  public static final JsonTag<JsonStringLiteral> NAME = new JsonTag<>("name",
      JsonStringLiteral.class, null);

  /**
   * Matches the value of the name property in files identified by the dotted view.json suffix. The
   * exact matching rules come from Common.createPropertyValuePattern.
   */
  public static final PsiElementPattern.Capture<JsonValue> VIEW_NAME_REF_PATTERN = Common.createPropertyValuePattern(
      NAME.getName(), VIEW_JSON);

  public static final JsonTag<JsonStringLiteral> TITLE = new JsonTag<>("title",
      JsonStringLiteral.class, null);

  public static final JsonTag<JsonStringLiteral> URL = new JsonTag<>("url",
      JsonStringLiteral.class, null);

  public static final JsonTag<JsonArray> WIDGETS = new JsonTag<>("widgets",
      JsonArray.class, JsonObject.class);
  /**
   * These two tags are looked up on each widget object inside the widgets array, not on the
   * top-level object. The dotted prefix only records where they live.
   */
  public static final JsonTag<JsonStringLiteral> WIDGETS_WIDGET_NAME = new JsonTag<>(
      "widgets.widgetName", JsonStringLiteral.class, null);
  public static final JsonTag<JsonNumberLiteral> WIDGETS_WIDGET_POSITION = new JsonTag<>(
      "widgets.position", JsonNumberLiteral.class, null);

  /**
   * Three steps: top-level object, then the typed property read through NAME, then its string
   * value. getTitle and getUrl repeat this with their own tags.
   */
  public static String getName(@Nullable JsonFile file) {
    JsonObject topLevelObject = JsonFacade.getTopLevelObject(file);
    JsonStringLiteral name = JsonFacade
        .safeGetPropertyValueOfType(topLevelObject, NAME);
    return JsonFacade.safeGetValueAsString(name);
  }

  public static String getTitle(@Nullable JsonFile file) {
    JsonObject topLevelObject = JsonFacade.getTopLevelObject(file);
    JsonStringLiteral title = JsonFacade
        .safeGetPropertyValueOfType(topLevelObject, TITLE);
    return JsonFacade.safeGetValueAsString(title);
  }

  /**
   * Returns null for a null file or for a file that belongs to no module. A missing name literal
   * is still handed to the injector, which accepts null.
   */
  public static SimpleNamedElement getInjectedName(@Nullable JsonFile file) {
    if (file == null) {
      return null;
    }
    JsonObject topLevelObject = JsonFacade.getTopLevelObject(file);
    JsonStringLiteral name = JsonFacade
        .safeGetPropertyValueOfType(topLevelObject, NAME);
    Project project = file.getProject();
    Module module = ModuleUtil.findModuleForPsiElement(file);
    if (module == null) {
      return null;
    }
    return getViewFileInjectedName(project, module, name);
  }

  /**
   * Rewrites the part after "view" in the url. Example: url "/app/view/old" splits into ["/app/",
   * "/old"], and newValue "new" writes "/app/view/new". A url containing "view" twice gives three
   * parts and is left alone. So is one ending in "view", which gives a single part because
   * trailing empty parts are dropped.
   */
  public static void setUrlViewIfChanged(JsonFile jsonFile, String newValue) {
    String propName = URL.getName();
    // Guards that the tag is declared as a string before a string value is written. With URL
    // declared as JsonStringLiteral the check passes.
    if (!JsonStringLiteral.class.isAssignableFrom(URL.valueType())) {
      return;
    }
    String url = getUrl(jsonFile);
    if (url != null) {
      String[] split = url.split("view");
      if (split.length == 2 && !Objects.equals(split[1], newValue)) {
        JsonFacade.safeSetTopLevelPropertyIfChanged(jsonFile, propName,
            split[0] + "view/" + newValue);
      }
    }
  }

  public static void setNameTagIfChanged(JsonFile jsonFile, String newValue) {
    String propName = NAME.getName();
    if (!JsonStringLiteral.class.isAssignableFrom(NAME.valueType())) {
      return;
    }
    JsonFacade.safeSetTopLevelPropertyIfChanged(jsonFile, propName, newValue);
  }

  public static String getUrl(@Nullable JsonFile file) {
    JsonObject topLevelObject = JsonFacade.getTopLevelObject(file);
    JsonStringLiteral url = JsonFacade
        .safeGetPropertyValueOfType(topLevelObject, URL);
    return JsonFacade.safeGetValueAsString(url);
  }

  /**
   * Cached per module and recomputed after any PSI modification or project root change. Each call
   * after the first returns the same list instance until then.
   */
  public static List<ViewLookupItem> getAllInjectedViewNames(
      @NotNull Project project,
      @NotNull Module module) {
    CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
    return valuesManager.getCachedValue(
        module,
        () -> CachedValueProvider.Result.create(
            getAllInjectedViewNamesNoCache(module),
            PsiModificationTracker.MODIFICATION_COUNT,
            ProjectRootManager.getInstance(module.getProject())
        )
    );
  }

  /**
   * Builds one lookup item per view file whose name literal yields an injected element. Files
   * without one are dropped by the null filter. The title is read separately from the same file.
   */
  private static List<ViewLookupItem> getAllInjectedViewNamesNoCache(
      @NotNull Module module) {
    @NotNull Project project = module.getProject();
    GlobalSearchScope scp = SearchScopeUtil
        .getModuleSearchScopeWithParentsAndChildsAndLibraries(module,
            module.getProject());
    List<JsonFile> allViewFiles = getAllViewFiles(scp, project, module);
    return allViewFiles.stream()
        .map(file -> {
          JsonObject topLevelObject = JsonFacade.getTopLevelObject(file);
          JsonStringLiteral name = JsonFacade
              .safeGetPropertyValueOfType(topLevelObject, NAME);
          SimpleNamedElement viewFileInjectedName = getViewFileInjectedName(
              project, module, name);
          if (viewFileInjectedName == null) {
            return null;
          }
          ViewLookupItem viewLookupItem = new ViewLookupItem(
              viewFileInjectedName);
          viewLookupItem.title = getTitle(file);
          return viewLookupItem;
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  /**
   * Takes the module-wide link and completion list and keeps only views that the screen file
   * names. Example: if the screen lists "orders" and the module has "orders" and "users",
   * completion keeps only "orders". A link to "users" becomes an empty Optional.
   */
  @NotNull
  public static Pair<Optional<? extends PsiNamedElement>, List<ViewLookupItem>>
  getLinkAndAutocompletionByViewNameAndScreen(
      @NotNull String value,
      @NotNull JsonFile screenFile,
      @NotNull Project project,
      @NotNull Module module
  ) {
    var linkAndAutocompletionByViewName =
        getLinkAndAutocompletionByViewName(value, project, module);
    List<JsonStringLiteral> screenViews = getScreenViews(screenFile);
    List<ViewLookupItem> autocomplete = linkAndAutocompletionByViewName
        .getSecond()
        .stream()
        .filter(Objects::nonNull)
        .filter(e -> {
          return screenViews
              .stream()
              .anyMatch(screenView -> {
                return Objects.equals(
                    e.injectedNamedElement.getName(),
                    JsonFacade.safeGetValueAsString(screenView)
                );
              });
        })
        .toList();
    // Optional.map turns the null returned for an unlisted name into Optional.empty(), so callers
    // never see a link outside the screen.
    Optional<? extends PsiNamedElement> link = linkAndAutocompletionByViewName
        .getFirst()
        .map(e -> {
          if (e.getName() != null && screenViews
              .stream()
              .anyMatch(screenView -> {
                return e.getName().equals(
                    JsonFacade.safeGetValueAsString(screenView)
                );
              })) {
            return e;
          } else {
            return null;
          }
        });
    return Pair.pair(link, autocomplete);
  }

  /**
   * Visits every PSI element of the screen file and collects the string literals that
   * SCREEN_VIEW_NAME_PATTERN accepts. Returning true keeps the traversal going to the end.
   */
  @NotNull
  private static List<JsonStringLiteral> getScreenViews(
      @NotNull JsonFile screenFile) {
    List<JsonStringLiteral> screenViews = new ArrayList<>();
    PsiTreeUtil.processElements(screenFile, e -> {
      if (ViewNameReferenceContributor.Holder.SCREEN_VIEW_NAME_PATTERN.accepts(
          e)) {
        if (e instanceof JsonStringLiteral liE) {
          screenViews.add(liE);
        }
      }
      return true;
    });
    return screenViews;
  }

  /**
   * The link is the first item whose injected name equals value exactly. The completion list is a
   * copy, so callers can filter or change it without touching the cached list returned by
   * getAllInjectedViewNames.
   */
  @NotNull
  public static Pair<Optional<? extends PsiNamedElement>, List<ViewLookupItem>>
  getLinkAndAutocompletionByViewName(
      @NotNull String value,
      @NotNull Project project,
      @NotNull Module module) {
    List<ViewLookupItem> allInjectedViewNames =
        getAllInjectedViewNames(project, module);
    Optional<PsiNamedElement> link =
        allInjectedViewNames.stream()
            .filter(e -> Objects.equals(
                value,
                e.injectedNamedElement.getName()))
            .map(e -> e.injectedNamedElement)
            .findFirst();
    List<ViewLookupItem> autocomplete = new ArrayList<>(allInjectedViewNames);
    return Pair.pair(link, autocomplete);
  }

  /**
   * Empty when the widget object has no numeric position that JsonFacade can read as a double.
   */
  @NotNull
  public static Optional<Double> getViewWidgetPosition(@NotNull JsonObject el) {
    return Optional.ofNullable(
        JsonFacade
            .safeGetValueAsDouble(
                JsonFacade.safeGetPropertyValueOfType(el,
                    WIDGETS_WIDGET_POSITION)));
  }

  /**
   * Returns the widgets array together with its object children. Callers can then edit the array
   * while iterating the items. The array part may be null when the property is absent.
   */
  public static Pair<JsonArray, List<JsonObject>> getAllViewWidgets(
      JsonFile jsonFile) {
    JsonObject topLevelValue = JsonFacade.getTopLevelObject(jsonFile);
    JsonArray widgets = JsonFacade.safeGetPropertyValueOfType(topLevelValue,
        WIDGETS);
    List<JsonObject> widgetsItems =
        JsonFacade.getChildrenOfTypeAsList(widgets, (Class<JsonObject>) WIDGETS.arrayItemType());
    return new Pair<>(widgets, widgetsItems);
  }

  /**
   * Converts the cached VirtualFile list into PSI files through PsiManager and casts each one to
   * JsonFile.
   */
  @NotNull
  public static List<JsonFile> getAllViewFiles(@NotNull GlobalSearchScope scp,
      @NotNull Project project, @NotNull Module module) {
    List<JsonFile> jsonFiles = getAllViews(project, module).stream()
        .map(vf -> PsiManager.getInstance(project).findFile(vf))
        .map(JsonFile.class::cast)
        .collect(Collectors.toList());
    return jsonFiles;
  }

  /**
   * Thin delegate; the lookup from a name literal to its injected element lives in
   * SimpleLangToMetaFilesValueInjector.
   */
  @Nullable
  public static SimpleNamedElement getViewFileInjectedName(
      @NotNull Project project,
      @NotNull Module module,
      @Nullable JsonStringLiteral nameInViewFile) {
    return SimpleLangToMetaFilesValueInjector
        .getInjectedName(project, module, nameInViewFile);
  }

  /**
   * Inserts a new widget entry as the first item of the view's widgets array. Nothing changes when
   * the file has no widgets property.
   */
  public static void addWidgetToView(@NotNull String widgetName,
      @NotNull JsonFile viewFile) {
    Project project = viewFile.getProject();
    JsonArray rows = JsonFacade.safeGetPropertyValueOfType(
        JsonFacade.getTopLevelObject(viewFile),
        JView.WIDGETS);
    // Text of the new entry. Every added widget gets position 2 and gridWidth 24.
    var newRowValue = " \n"
        + "      \"widgetName\": \"" + widgetName + "\",\n"
        + "      \"position\": 2,\n"
        + "      \"gridWidth\": 24\n"
        + "    ";
    JsonElementGenerator json = new JsonElementGenerator(project);
    JsonObject newRowObject = json.createObject(newRowValue);
    // Prepared up front but used only when the existing array is empty.
    JsonArray rowsValue = json.createArrayOfObjects(List.of(newRowObject.getText()));
    if (rows != null) {
      if (!rows.getValueList().isEmpty()) {
        // After addBefore the new object is element 0. The comma therefore goes right after it,
        // separating it from the former first entry.
        rows.addBefore(newRowObject, rows.getValueList().get(0));
        rows.addAfter(json.createComma(), rows.getValueList().get(0));
      } else {
        // An empty array has no element to anchor addBefore, so the whole array is swapped for one
        // built from the new object's text.
        rows.replace(rowsValue);
      }
    }
  }

  /**
   * Two-step pipeline: find the view files that reference the widget, then, in each of them, the
   * widget entries whose widget file has the given bc.
   */
  @NotNull
  public static List<Result>
  getAllViewsByWidgetInjectedNameAndAllWidgetsThatHaveBc(
      @NotNull String bc,
      @NotNull Project project,
      @NotNull Module module,
      @NotNull PsiElement widgetFileInjectedName) {
    List<ImmutablePair<JsonFile, PsiElement>> viewFilesThatWidgetReferences =
        getAllViewsByWidgetName(project, module, widgetFileInjectedName);
    return getViewToAllWidgetsInThisViewThatHaveBc(
        viewFilesThatWidgetReferences, bc, project, module);
  }

  /**
   * Cached per module against VFS structure changes and root changes. Creating, deleting or
   * renaming files refreshes the list; editing file contents does not.
   */
  public static Collection<VirtualFile> getAllViews(
      @NotNull Project project,
      @NotNull Module module
  ) {
    CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
    return valuesManager.getCachedValue(
        module,
        () -> CachedValueProvider.Result.create(
            getAllViewsNoCache(module),
            VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS,
            ProjectRootManager.getInstance(module.getProject())
        )
    );
  }

  private static Collection<VirtualFile> getAllViewsNoCache(@NotNull Module module) {
    @NotNull Project project = module.getProject();
    GlobalSearchScope scope = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
    // getAllFilesByExt receives the extension without its leading dot. The scope from
    // SearchScopeUtil decides which modules and libraries are searched.
    return FilenameIndex.getAllFilesByExt(
        project,
        NO_LEADING_DOT_VIEW_JSON,
        scope
    );
  }

  /**
   * True as soon as one reference to the widget's injected name is found in any view file.
   * findFirst stops the search early, and a null element gives false.
   */
  public static boolean referenceExistsByWidgetName(
      @NotNull Project project,
      @NotNull Module module,
      @Nullable PsiElement widgetFileInjectedName
  ) {
    if (widgetFileInjectedName == null) {
      return false;
    }
    // The search is limited to exactly the cached view files, excluding libraries.
    GlobalSearchScope scope = GlobalSearchScope.filesWithoutLibrariesScope(
        project, getAllViews(project, module));
    Query<PsiReference> searchAllViewsReferencingWidgetFileInjectedName =
        ReferencesSearch.search(widgetFileInjectedName, scope, true);
    PsiReference first =
        searchAllViewsReferencingWidgetFileInjectedName.findFirst();
    return first != null;
  }

  /**
   * Pairs each referencing element with its containing file, cast to JsonFile. A file that
   * references the widget several times appears once per reference, and a null element yields an
   * empty list.
   */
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
    GlobalSearchScope viewFilesScope =
        GlobalSearchScope.filesWithoutLibrariesScope(
            project,
            allViewFiles
        );
    Query<PsiReference> searchAllViewsReferencingWidgetFileInjectedName =
        ReferencesSearch.search(
            widgetFileInjectedName,
            viewFilesScope,
            true
        );
    List<ImmutablePair<JsonFile, PsiElement>> viewFilesThatWidgetReferences =
        searchAllViewsReferencingWidgetFileInjectedName
            .findAll()
            .stream()
            .map(PsiReference::getElement)
            .map(e -> new ImmutablePair<JsonFile, PsiElement>(
                ((JsonFile) (e.getContainingFile())), e))
            .collect(Collectors.toList());
    return viewFilesThatWidgetReferences;
  }

  /**
   * Builds one Result per input pair, in input order. A view referenced several times therefore
   * produces several Results.
   */
  @NotNull
  public static List<Result> getViewToAllWidgetsInThisViewThatHaveBc(
      @NotNull List<ImmutablePair<JsonFile, PsiElement>> viewFiles,
      @NotNull String bc,
      @NotNull Project project,
      @NotNull Module module) {
    List<Result> result = viewFiles
        .stream()
        .map(viewFileThatWidgetReferences -> {
          JsonArray viewFileWidgetsArray = JsonFacade
              .safeGetPropertyValueOfType(
                  JsonFacade
                      .getTopLevelObject(viewFileThatWidgetReferences.getLeft()),
                  WIDGETS);
          List<JsonObject> viewFileWidgetsObjects =
              JsonFacade.getChildrenOfTypeAsList(viewFileWidgetsArray,
                  (Class<JsonObject>) WIDGETS.arrayItemType());
          // Holds one entry per widget object, with null where an object has no string widgetName.
          // The later steps filter these nulls out.
          List<JsonStringLiteral> viewFileWidgetsNames =
              viewFileWidgetsObjects
                  .stream()
                  .map(viewWidgetsObject ->
                      JsonFacade
                          .safeGetPropertyValueOfType(viewWidgetsObject,
                              WIDGETS_WIDGET_NAME))
                  .toList();

          List<? extends PsiElement> widgetFileWidgetNames =
              viewFileWidgetsNames
                  .stream()
                  .filter(Objects::nonNull)
                  .map(widgetName -> {
                        // Resolves the widget name to its injected element. The injection host is
                        // the string literal in the widget file, whose containing file holds the
                        // bc property.
                        return JWidget
                            .getLinkAndAutocompletionByWidgetName(
                                JsonFacade.getValue(widgetName),
                                project,
                                module).getFirst()
                            .map(link -> InjectedLanguageManager
                                .getInstance(project).getInjectionHost(link))
                            .orElse(null);
                      }
                  )
                  .toList();
          List<? extends PsiElement> widgetFileWidgetNamesWithBcEqualToBc =
              widgetFileWidgetNames
                  .stream()
                  .filter(Objects::nonNull)
                  .filter(widgetNameInWidgetFile -> {
                    JsonFile widgetFile =
                        ((JsonFile) widgetNameInWidgetFile.getContainingFile());
                    JsonObject widgetFileTopLevelObject =
                        JsonFacade.getTopLevelObject(widgetFile);
                    JsonValue widgetFileBc =
                        JsonFacade.safeGetPropertyValueOfType(
                            widgetFileTopLevelObject,
                            JWidget.BC);
                    // Only a string bc counts. For example, with bc "Sales" a widget file
                    // containing "bc": "Sales" passes, while a missing or numeric bc fails.
                    return widgetFileBc instanceof JsonStringLiteral liWidgetFileBc &&
                        Objects.equals(bc, JsonFacade.getValue(liWidgetFileBc));
                  })
                  .toList();
          // Maps each widgetName string to the view's literal. If a view lists "chart" twice, the
          // merge function keeps the first literal.
          Map<String, ? extends PsiElement> viewFileWidgetsNamesStringToPsiMap =
              viewFileWidgetsNames
                  .stream().filter(Objects::nonNull)
                  .collect(Collectors.toMap(
                      JsonFacade::getValue,
                      viewWidgetsName -> viewWidgetsName,
                      (e1, e2) -> e1
                  ));
          List<? extends PsiElement> result2 =
              widgetFileWidgetNamesWithBcEqualToBc
                  .stream()
                  .filter(Objects::nonNull)
                  .map(widgetFileWidgetNameWithBcEqualToBc -> {
                        // Maps each matching widget-file literal back to the view's literal with
                        // the same string value. A host that is not a string literal, or a value
                        // not found in the map, becomes null in the list.
                        if (widgetFileWidgetNameWithBcEqualToBc
                            instanceof JsonStringLiteral li) {
                          return viewFileWidgetsNamesStringToPsiMap.getOrDefault(
                              JsonFacade.getValue(li),
                              null
                          );
                        }
                        return null;
                      }
                  )
                  .collect(Collectors.toList());
          return new Result(viewFileThatWidgetReferences.getLeft(), result2);
        })
        .collect(Collectors.toList());
    return result;
  }

  /**
   * Completion entry for one view. The title is mutable and is filled in after construction by
   * getAllInjectedViewNamesNoCache.
   */
  public static class ViewLookupItem {

    @NotNull
    public final PsiNamedElement injectedNamedElement;
    public String title;

    public ViewLookupItem(@NotNull PsiNamedElement injectedNamedElement) {
      this.injectedNamedElement = injectedNamedElement;
    }

    /**
     * The lookup string comes from the injected named element. "title: X" is shown as type text
     * only when a title was found.
     */
    public LookupElement mapToLookupElement() {
      return LookupElementBuilder.create(injectedNamedElement)
          .withIcon(AllIcons.FileTypes.Json)
          .withTypeText(this.title == null ? null : "title: " + this.title);
    }

  }

  /**
   * One view file with the widgetName literals in it whose widget files matched the requested bc;
   * the list may hold null entries.
   */
  public record Result(@NotNull JsonFile view, @NotNull List<? extends PsiElement> widgetNames) {
  }

}
