/*
 * Reads module files whose names match the screen.json suffix as JSON PSI and answers questions
 * about them: a screen's name, its navigation block, and which views its menu tree lists at which
 * nesting level. Screen files are found through the filename index, and the derived maps and lists
 * are stored per module with CachedValuesManager. Those caches are invalidated either by VFS
 * structure changes or by any PSI modification, always together with project root changes. Screen
 * names are resolved to injected named elements through SimpleLangToMetaFilesValueInjector, which
 * gives navigation targets and completion variants. View names are linked back to the screens that
 * reference them with ReferencesSearch.
 */
package org.quanolin.intellij.community.common.conf;

import static com.intellij.openapi.vfs.VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS;
import static org.quanolin.intellij.community.common.conf.JWidget.getWidgetByName;
import static org.quanolin.intellij.community.common.util.Common.createPropertyValuePattern;
import static org.quanolin.intellij.community.common.util.JsonFacade.getTopLevelObject;
import static org.quanolin.intellij.community.common.util.JsonFacade.safeGetPropertyValueOfType;
import static org.quanolin.intellij.community.common.util.JsonFacade.safeGetValue;
import static org.quanolin.intellij.community.common.util.JsonFacade.safeSetTopLevelPropertyIfChanged;
import static org.quanolin.intellij.community.common.util.SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries;

import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.quanolin.intellij.community.injection.SimpleLangToMetaFilesValueInjector;
import org.quanolin.intellij.community.language.SimpleNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JScreen {

  /**
   * Suffix without the leading dot, as FilenameIndex.getAllFilesByExt expects for its extension
   * argument.
   */
  public static final String NO_LEADING_DOT_SCREEN_JSON = "screen.json";

  /**
   * Dotted form of the suffix, used when building the PSI pattern below.
   */
  public static final String SCREEN_JSON = "." + NO_LEADING_DOT_SCREEN_JSON;

  /**
   * Each JsonTag pairs a property name with its expected PSI value type. The third argument is
   * filled in only for array-typed tags, where it names the element type.
   */
  public static final JsonTag<JsonStringLiteral> NAME = new JsonTag<>("name", JsonStringLiteral.class,
      null);

  public static final JsonTag<JsonStringLiteral> TYPE =
      new JsonTag<>("type", JsonStringLiteral.class, null);

  public static final PsiElementPattern.Capture<JsonValue> SCREEN_NAME_REF_PATTERN =
      createPropertyValuePattern(NAME.getName(), SCREEN_JSON);

  public static final JsonTag<JsonStringLiteral> PRIMARY_VIEW_NAME =
      new JsonTag<>("primaryViewName", JsonStringLiteral.class, null);

  public static final JsonTag<JsonStringLiteral> VIEW_NAME =
      new JsonTag<>("viewName", JsonStringLiteral.class, null);

  public static final JsonTag<JsonArray> PRIMARY_VIEWS =
      new JsonTag<>("primaryViews", JsonArray.class, JsonStringLiteral.class);

  public static final JsonTag<JsonArray> NAVIGATION_MENU =
      new JsonTag<>("navigation.menu", JsonArray.class, JsonObject.class);

  public static final JsonTag<JsonObject> NAVIGATION =
      new JsonTag<>("navigation", JsonObject.class, null);

  public static final JsonTag<JsonStringLiteral> HIDDEN =
      new JsonTag<>("hidden", JsonStringLiteral.class, null);

  public static final JsonTag<JsonArray> MENU =
      new JsonTag<>("menu", JsonArray.class, JsonObject.class);

  public static final JsonTag<JsonArray> CHILD =
      new JsonTag<>("child", JsonArray.class, JsonObject.class);

  public static final JsonTag<JsonArray> NAVIGATION_MENU_ANY_DEPTH_CHILD =
      new JsonTag<>("navigation.menu.*.child", JsonArray.class, JsonObject.class);

  /**
   * Returns the string value of the top-level "name" property. It does the same as getScreenName
   * but accepts a null file.
   */
  public static String getName(@Nullable JsonFile file) {
    JsonObject topLevelObject = JsonFacade.getTopLevelObject(file);
    JsonStringLiteral name = safeGetPropertyValueOfType(topLevelObject, NAME);
    return safeGetValue(name);
  }

  /**
   * Returns null when the file is null or belongs to no module. Otherwise the "name" literal is
   * resolved to its injected named element.
   */
  public static SimpleNamedElement getInjectedName(@Nullable JsonFile file) {
    if (file == null) {
      return null;
    }
    JsonObject topLevelObject = JsonFacade.getTopLevelObject(file);
    JsonStringLiteral name = safeGetPropertyValueOfType(topLevelObject, NAME);
    Project project = file.getProject();
    Module module = ModuleUtil.findModuleForPsiElement(file);
    if (module == null) {
      return null;
    }
    return getScreenFileInjectedName(project, module, name);
  }

  public static void setNameTagIfChanged(@NotNull JsonFile jsonFile, @NotNull String newValue) {
    String propName = JScreen.NAME.getName();
    // The write goes ahead only while NAME is declared with a string-literal value type.
    if (!JsonStringLiteral.class.isAssignableFrom(NAME.valueType())) {
      return;
    }
    safeSetTopLevelPropertyIfChanged(
        jsonFile,
        propName,
        newValue
    );
  }

  @Nullable
  public static SimpleNamedElement getScreenFileInjectedName(@NotNull Project project, @NotNull Module module, @Nullable JsonStringLiteral nameInScreenFile) {
    return SimpleLangToMetaFilesValueInjector.getInjectedName(project, module, nameInScreenFile);
  }

  /**
   * Finds every string in this module's screen files that references the given view element. Each
   * hit is paired with its containing file, and an empty list is returned for a null element.
   */
  public static List<ImmutablePair<JsonFile, PsiElement>> getAllScreensByViewName(@NotNull Project project, @NotNull Module module, @Nullable PsiElement viewFileInjectedName) {
    if (viewFileInjectedName == null) {
      return new ArrayList<>();
    }
    Collection<VirtualFile> allScreenFiles = getAllScreens(module);
    // The scope holds only screen files, which is why the cast to JsonFile below matches every
    // hit.
    GlobalSearchScope screenFilesScope = GlobalSearchScope.filesWithoutLibrariesScope(project,
        allScreenFiles);
    // The third argument of ReferencesSearch.search is ignoreAccessScope. Passing true searches
    // exactly screenFilesScope, without narrowing it by the element's own use scope.
    Query<PsiReference> searchAllScreensReferencingViewFileInjectedName = ReferencesSearch.search(
        viewFileInjectedName, screenFilesScope, true);
    return searchAllScreensReferencingViewFileInjectedName.findAll().stream()
        .map(PsiReference::getElement)
        .map(e -> new ImmutablePair<>((JsonFile)e.getContainingFile(), e))
        .collect(Collectors.toList());
  }

  /**
   * The set of screen files depends only on file names and roots. So it is cached per module and
   * recomputed only after VFS structure changes (create, delete, rename, move) or root changes,
   * not after content edits.
   */
  public static Collection<VirtualFile> getAllScreens(@NotNull Module module) {
    @NotNull Project project = module.getProject();
    CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
    return valuesManager.getCachedValue(
        module,
        () -> CachedValueProvider.Result.create(
            getAllScreensNoCache(module),
            VFS_STRUCTURE_MODIFICATIONS,
            ProjectRootManager.getInstance(module.getProject())
        )
    );
  }

  /**
   * Covers the module alone, unlike getAllScreenFiles, which callers give a wider scope.
   */
  private static Collection<VirtualFile> getAllScreensNoCache(@NotNull Module module) {
    @NotNull Project project = module.getProject();
    GlobalSearchScope scope = GlobalSearchScope.moduleScope(module);

    return FilenameIndex.getAllFilesByExt(
        project,
        NO_LEADING_DOT_SCREEN_JSON,
        scope
    );
  }

  /**
   * Returns an empty map when the file has no module. It returns null when the file's screen name
   * is not a key in the module map, for example when the file has no name. Because duplicates keep
   * the first file's views, the map returned may belong to another file with the same name.
   */
  public static Map<String, Map<Integer, JsonObject>> getScreenViews (@NotNull JsonFile screenFile) {
    Module module = ModuleUtil.findModuleForPsiElement(screenFile);
    if (module == null) {
      return new HashMap<>();
    }
    Map<String, Map<String, Map<Integer, JsonObject>>> allScreensViews = getAllScreensViews(screenFile.getProject(), module);
    return allScreensViews.get(getScreenName(screenFile));
  }

  @NotNull
  public static Map<String, Map<String, Map<Integer, JsonObject>>> getAllScreensViews(@NotNull Project project, @NotNull Module module) {
    CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
    // Files without a screen name are dropped before collecting, so every key is non-null. Two
    // screen files sharing a name keep the first one's views. The map is rebuilt on
    // any PSI change.
    Map<String, Map<String, Map<Integer, JsonObject>>> cachedValue = valuesManager.getCachedValue(
        module,
        () -> CachedValueProvider.Result.create(
            getAllScreens(module).stream().map(vf -> {
              PsiFile file = PsiManager.getInstance(module.getProject()).findFile(vf);
              return (JsonFile)file;
            }).filter(e -> e != null && getScreenName(e) != null)
                .collect(Collectors.toMap(JScreen::getScreenName, JScreen::getScreenViewsNoCache, (a, b) -> a)),
            PsiModificationTracker.MODIFICATION_COUNT,
            ProjectRootManager.getInstance(module.getProject())
        )
    );
    return cachedValue;
  }

  /**
   * Used as the key of getAllScreensViews, so files for which it returns null are left out of that
   * map.
   */
  public static String getScreenName(@NotNull JsonFile jsonFile) {
    JsonStringLiteral jsonStringLiteral = safeGetPropertyValueOfType(getTopLevelObject(jsonFile), NAME);
    return safeGetValue(jsonStringLiteral);
  }

  /**
   * Empty for a null level or for a level with no tabs widget found. Only levels 2, 3 and 4 can
   * ever match.
   */
  @NotNull
  public static Optional<String> getTabsWidgetNameByLevel(@Nullable Integer level, @NotNull Project project, @NotNull Module module) {
    if (level != null) {
      return Optional.ofNullable(getLevelToTabsWidgetName(project, module).get(level));
    }
    return Optional.empty();
  }

  @NotNull
  public static Map<Integer, String> getLevelToTabsWidgetName(@NotNull Project project, @NotNull Module module) {
    CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
    return valuesManager.getCachedValue(
        module,
        () -> CachedValueProvider.Result.create(
            getLevelToTabsWidgetNameNoCache(module),
            PsiModificationTracker.MODIFICATION_COUNT,
            ProjectRootManager.getInstance(module.getProject())
        )
    );
  }

  @NotNull
  private static Map<Integer, String> getLevelToTabsWidgetNameNoCache(@NotNull Module module) {
    // Searches the module together with its parents, children and libraries.
    @NotNull Project project = module.getProject();
    GlobalSearchScope scp = getModuleSearchScopeWithParentsAndChildsAndLibraries(
        module,
        module.getProject()
    );
    Optional<JsonFile> secondLevelMenu = getWidgetByName("SecondLevelMenu", scp, project, module);
    Optional<JsonFile> thirdLevelMenu = getWidgetByName("ThirdLevelMenu", scp, project, module);
    Optional<JsonFile> fourthLevelMenu = getWidgetByName("FourthLevelMenu", scp, project, module);
    // Keys exist only for widgets that were found. For example, if only SecondLevelMenu exists,
    // the map is {2: name of the file that widget was found in}.
    Map<Integer, String> result = new HashMap<>();
    secondLevelMenu.ifPresent(e -> result.put(2, e.getName()));
    thirdLevelMenu.ifPresent(e -> result.put(3, e.getName()));
    fourthLevelMenu.ifPresent(e -> result.put(4, e.getName()));
    return result;
  }

  @NotNull
  private static Map<String, Map<Integer, JsonObject>> getScreenViewsNoCache(JsonFile containingFile) {
    JsonObject topLevelObject = JsonFacade.getTopLevelObject(containingFile);
    JsonObject navigation = safeGetPropertyValueOfType(topLevelObject, "navigation", JsonObject.class);
    Map<String, Map<Integer, JsonObject>> viewsAndLevels = new HashMap<>();
    JsonArray menu = safeGetPropertyValueOfType(navigation, "menu", JsonArray.class);
    // Top-level menu entries count as level 2, matching the first key used in
    // getLevelToTabsWidgetNameNoCache.
    final int START_LEVEL = 2;
    // AtomicInteger serves here as a mutable int holder that the lambda can capture.
    AtomicInteger level = new AtomicInteger(START_LEVEL);
    visitViews(viewsAndLevels, menu, level);
    return viewsAndLevels;
  }

  /**
   * Walks the menu depth-first and records, for each view name, the first object seen at each
   * level. For example, menu [{viewName:"A", child:[{viewName:"B"},{viewName:"A"}]}] gives
   * A→{2:outer A, 3:inner A} and B→{3:B}.
   */
  private static void visitViews (Map<String, Map<Integer, JsonObject>> viewsAndLevels, JsonArray viewGroup, AtomicInteger level) {
    List<JsonObject> valueList = JsonFacade.getChildrenOfTypeAsList(viewGroup, JsonObject.class);
    valueList.forEach(e -> {
      JsonStringLiteral viewName = safeGetPropertyValueOfType(e, "viewName", JsonStringLiteral.class);
      String viewNameString = safeGetValue(viewName);
      // The test is on the literal, not its value. Entries without a viewName are still descended
      // into through their child array.
      if (viewName != null) {
        if (!viewsAndLevels.containsKey(viewNameString)) {
          HashMap<Integer, JsonObject> objectObjectHashMap = new HashMap<>();
          objectObjectHashMap.put(level.get(), e);
          viewsAndLevels.put(viewNameString,
              objectObjectHashMap);
        } else {
          Map<Integer, JsonObject> integerJsonObjectMap = viewsAndLevels.get(viewNameString);
          if (!integerJsonObjectMap.containsKey(level.get())) {
            integerJsonObjectMap.put(level.get(), e);
          } // skip views duplications in one screen
          viewsAndLevels.put(viewNameString, integerJsonObjectMap);
        }
      }
      JsonArray nestedViewGroup = safeGetPropertyValueOfType(e, "child", JsonArray.class);
      if (nestedViewGroup != null) {
        // Each nested array gets a fresh counter one above the parent's. Sibling entries therefore
        // keep the parent's level even after deeper recursion.
        visitViews(viewsAndLevels, nestedViewGroup, new AtomicInteger(level.get() + 1));
      }
    });
  }

  /**
   * Returns the level at which this exact literal sits in its screen's menu. It returns -1 when
   * the element is not a string literal, when the screen has no views map, or when the view name
   * is not listed. It also returns -1 when the literal is a second occurrence at a level already
   * taken by an earlier object, since visitViews kept only the first.
   */
  @NotNull
  public static Integer getScreenViewLevel (@NotNull PsiElement viewNamePsiElement) {
    if (viewNamePsiElement instanceof JsonStringLiteral) {
      JsonStringLiteral liViewNamePsiElement = (JsonStringLiteral)viewNamePsiElement;
      JsonFile screenFile = (JsonFile)viewNamePsiElement.getContainingFile();
      String viewName = JsonFacade.safeGetValue(liViewNamePsiElement);
      Map<String, Map<Integer, JsonObject>> screenViews = getScreenViews(screenFile);
      if (screenViews == null) {
        return -1;
      }
      Map<Integer, JsonObject> integerJsonObjectMap = screenViews.get(viewName);
      if (integerJsonObjectMap == null) {
        return -1;
      }
      Optional<Integer> viewLevelOptional = integerJsonObjectMap.entrySet().stream()
          .filter(entry -> {
            JsonStringLiteral viewNamePSI = JsonFacade.safeGetPropertyValueOfType(entry.getValue(), VIEW_NAME.getName(),
                JsonStringLiteral.class);
            // Compares PSI elements rather than text, so two same-named views at different levels
            // are told apart.
            return viewNamePsiElement.equals(viewNamePSI);
          })
          .map(Map.Entry::getKey)
          .findFirst();
      return viewLevelOptional.orElse(-1);
    }
    return -1;
  }

  /**
   * The link is the first injected screen name equal to value. The completion list holds every
   * injected name in encounter order, duplicates included.
   */
  @NotNull
  public static Pair<Optional<? extends PsiNamedElement>, List<String>> getLinkAndAutocompletionByViewName(@NotNull String value,
                                                                                                           @NotNull Project project,
                                                                                                           @NotNull Module module) {
    List<PsiNamedElement> allInjectedScreenNames = getAllInjectedScreenNames(project, module);
    Optional<PsiNamedElement> link = allInjectedScreenNames.stream().filter(e -> value.equals(e.getName()))
        .findFirst();
    List<String> autocomplete = allInjectedScreenNames.stream().map(PsiNamedElement::getName)
        .collect(Collectors.toList());
    return Pair.pair(
        link,
        autocomplete
    );
  }

  /**
   * Recomputed after any PSI modification or root change, because names depend on file contents.
   */
  public static List<PsiNamedElement> getAllInjectedScreenNames(@NotNull Project project, @NotNull Module module) {
    CachedValuesManager valuesManager = CachedValuesManager.getManager(
        project);
    return valuesManager.getCachedValue(
        module,
        () -> CachedValueProvider.Result.create(
            getAllInjectedScreenNamesNoCache(module),
            PsiModificationTracker.MODIFICATION_COUNT,
            ProjectRootManager.getInstance(module.getProject())
        )
    );
  }

  /**
   * Uses the wider scope of parents, children and libraries. Screens whose name does not resolve
   * to an injected element are dropped.
   */
  private static List<PsiNamedElement> getAllInjectedScreenNamesNoCache(@NotNull Module module) {
    @NotNull Project project = module.getProject();
    GlobalSearchScope scp = getModuleSearchScopeWithParentsAndChildsAndLibraries(
        module,
        module.getProject()
    );
    List<JsonFile> allScreenFiles = getAllScreenFiles(scp, project, module);
    return allScreenFiles.stream().map(file -> {
      JsonObject topLevelObject = JsonFacade.getTopLevelObject(file);
      JsonStringLiteral name = safeGetPropertyValueOfType(topLevelObject, NAME);
      return getScreenFileInjectedName(project, module, name);
    }).filter(Objects::nonNull).collect(Collectors.toList());
  }

  /**
   * Not cached. Each call queries the filename index in the given scope and converts the results
   * to PSI.
   */
  @NotNull
  public static List<JsonFile> getAllScreenFiles(@NotNull GlobalSearchScope scp, @NotNull Project project,
                                                 @NotNull Module module) {
    return FilenameIndex.getAllFilesByExt(project, NO_LEADING_DOT_SCREEN_JSON, scp).stream()
        .map(vf -> PsiManager.getInstance(project).findFile(vf))
        .map(JsonFile.class::cast)
        .collect(Collectors.toList());
  }

  /**
   * Returns null when the file has no top-level object. Otherwise it returns the value of the
   * "navigation" property, typed as an object.
   */
  @Nullable
  public static JsonObject getScreenNavigation(@NotNull JsonFile jsonFile) {
    JsonObject topLevelObject = JsonFacade.getTopLevelObject(jsonFile);
    if (topLevelObject == null) {
      return null;
    }
    return JsonFacade.safeGetPropertyValueOfType(topLevelObject, NAVIGATION);
  }
}
