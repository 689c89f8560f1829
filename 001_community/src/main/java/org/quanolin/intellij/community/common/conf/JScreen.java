/*
 * Finds screen JSON files, reads their name, navigation menu and view entries through JsonFacade,
 * and answers lookups over them for the rest of the plugin. Module-wide results are cached on the
 * Module through CachedValuesManager: the screen file list is rebuilt on VFS structure or project
 * root changes, while the views, level-to-widget names and injected screen names are rebuilt on
 * any PSI change or root change. getScreenViews, getScreenViewLevel and the viewName property
 * lookups all read the map that getAllScreensViews builds from getAllScreens. The default-view
 * helpers walk a JSON object and its nested "child" arrays directly, without that cache.
 */
package org.quanolin.intellij.community.common.conf;

import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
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
import org.quanolin.intellij.community.common.util.Common;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.quanolin.intellij.community.common.util.SearchScopeUtil;
import org.quanolin.intellij.community.injection.SimpleLangToMetaFilesValueInjector;
import org.quanolin.intellij.community.language.SimpleNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JScreen {
    public static final String NO_LEADING_DOT_SCREEN_JSON = "screen.json";
    /**
     * Dotted form of the screen file suffix, used when building the name-value pattern below; the
     * undotted form is the string passed to FilenameIndex.
     */
    public static final String SCREEN_JSON = "." + NO_LEADING_DOT_SCREEN_JSON;
    public static final JsonTag<JsonStringLiteral> NAME = new JsonTag<>("name", JsonStringLiteral.class, null);
    /**
     * PSI pattern built from the "name" tag and the dotted suffix, so elements can be matched as
     * the screen name value inside screen files.
     */
    public static final PsiElementPattern.Capture<JsonValue> SCREEN_NAME_REF_PATTERN = Common.createPropertyValuePattern(NAME.getName(), SCREEN_JSON);

    public static final JsonTag<JsonStringLiteral> TYPE = new JsonTag<>("type", JsonStringLiteral.class, null);
    /**
     * Json example:
     *
     "$type":"TabsWidget",
     "primaryViewName":"ServiceTabs",
     "viewName": "ServiceCastsTabs"

     */
    public static final JsonTag<JsonStringLiteral> PRIMARY_VIEW_NAME = new JsonTag<>("primaryViewName", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> VIEW_NAME = new JsonTag<>("viewName", JsonStringLiteral.class, null);
    /**
     * Json example:
     *
     defaultView: {"viewName":"tableServices"},

     */
    public static final JsonTag<JsonStringLiteral> DEFAULT_VIEW_NAME = new JsonTag<>("defaultView", JsonStringLiteral.class, null);
    /**
     * Json example:
     *
     "primaryViews":[
     "ServiceTabs",
     "ServiceCastsTabs"
     ],
     */
    public static final JsonTag<JsonArray> PRIMARY_VIEWS = new JsonTag<>("primaryViews", JsonArray.class, JsonStringLiteral.class);

    /**
     * Tags whose names contain dots or "*" describe paths rather than single keys; how they are
     * resolved is left to the code that consumes them.
     */
    public static final JsonTag<JsonArray> NAVIGATION_MENU = new JsonTag<>("navigation.menu", JsonArray.class, JsonObject.class);
    public static final JsonTag<JsonObject> NAVIGATION = new JsonTag<>("navigation", JsonObject.class, null);
    public static final JsonTag<JsonStringLiteral> HIDDEN = new JsonTag<>("hidden", JsonStringLiteral.class, null);
    public static final JsonTag<JsonArray> MENU = new JsonTag<>("menu", JsonArray.class, JsonObject.class);
    public static final JsonTag<JsonArray> CHILD = new JsonTag<>("child", JsonArray.class, JsonObject.class);
    public static final JsonTag<JsonArray> NAVIGATION_MENU_ANY_DEPTH_CHILD = new JsonTag<>("navigation.menu.*.child", JsonArray.class, JsonObject.class);

    /**
     * Reads the top-level "name" string through the null-tolerant JsonFacade helpers, so a null
     * file is passed on to them rather than rejected here.
     */
    public static String getName(@Nullable final JsonFile file) {
        final JsonObject topLevelObject = JsonFacade.getTopLevelObject(file);
        final JsonStringLiteral name = JsonFacade.safeGetPropertyValueOfType(topLevelObject, NAME);
        return JsonFacade.safeGetValueAsString(name);
    }
    /**
     * Returns null when the file is null or belongs to no module; a missing name literal is still
     * passed on to the injector as null.
     */
    public static SimpleNamedElement getInjectedName(@Nullable final JsonFile file) {
        if(file==null) return null;
        final JsonObject topLevelObject = JsonFacade.getTopLevelObject(file);
        final JsonStringLiteral name = JsonFacade.safeGetPropertyValueOfType(topLevelObject, NAME);
        final Project project = file.getProject();

        final Module module = ModuleUtil.findModuleForPsiElement(file);
        if(module==null) return null;
        return JScreen.getScreenFileInjectedName(project, module, name);
    }
    /**
     * The guard returns without writing when NAME's declared value type is not a string literal;
     * otherwise the top-level "name" property is written through JsonFacade.
     */
    public static void setNameTagIfChanged(@NotNull final JsonFile jsonFile, @NotNull final String newValue) {
        final String propName = NAME.getName();
        if (!JsonStringLiteral.class.isAssignableFrom(NAME.valueType())) {
            return;
        }
        JsonFacade.safeSetTopLevelPropertyIfChanged(jsonFile, propName, newValue);
    }
    @Nullable
    public static SimpleNamedElement getScreenFileInjectedName(@NotNull Project project, @NotNull Module module, @Nullable JsonStringLiteral nameInScreenFile) {
        return SimpleLangToMetaFilesValueInjector.getInjectedName(project, module, nameInScreenFile);
    }

    /**
     * Searches for references to the given element, but only inside this module's screen files.
     * Each hit is paired with its containing file, and the cast to JsonFile relies on that scope.
     * A null target gives a new empty list.
     */
    public static List<ImmutablePair<JsonFile, PsiElement>> getAllScreensByViewName(@NotNull Project project,
                                                                                    @NotNull Module module,
                                                                                    @Nullable final PsiElement viewFileInjectedName) {
        if (viewFileInjectedName == null) {
            return new ArrayList<>();
        }
        // Comes from the cached per-module list, so repeated searches do not query the filename
        // index again.
        final Collection<VirtualFile> allScreenFiles = getAllScreens(module);
        final GlobalSearchScope screenFilesScope = GlobalSearchScope.filesWithoutLibrariesScope(project, allScreenFiles);
        final Query<PsiReference> searchAllScreensReferencingViewFileInjectedName = ReferencesSearch.search(viewFileInjectedName, screenFilesScope, true);
        return searchAllScreensReferencingViewFileInjectedName.findAll().stream()
                .map(PsiReference::getElement)
                .map(e -> new ImmutablePair<>((JsonFile) e.getContainingFile(), e))
                .collect(Collectors.toList());
    }
    /**
     * Cached per module and dropped only on VFS structure changes or root changes, since the file
     * set depends on file names rather than contents; editing a screen file keeps this list.
     */
    public static Collection<VirtualFile> getAllScreens(@NotNull final Module module) {
        @NotNull final Project project = module.getProject();
        CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
        return valuesManager.getCachedValue(module, () -> new CachedValueProvider.Result<>(
                getAllScreensNoCache(module),
                VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS,
                ProjectRootManager.getInstance(module.getProject())
        ));
    }
    /**
     * Covers the module's own scope only, unlike getAllScreenFiles, which callers give a wider
     * scope.
     */
    private static Collection<VirtualFile> getAllScreensNoCache(@NotNull final Module module) {
        @NotNull final Project project = module.getProject();
        final GlobalSearchScope scope = GlobalSearchScope.moduleScope(module);
        return FilenameIndex.getAllFilesByExt(project, JScreen.NO_LEADING_DOT_SCREEN_JSON, scope);
    }


    /**
     * Returns a new empty map when the file has no module. Otherwise it looks the file's name up
     * in the module-wide map, so it returns null when that name is not a key; when two files share
     * a name, both get the views of the one kept there.
     */
    public static Map<String, Map<Integer, JsonObject>> getScreenViews(@NotNull final JsonFile screenFile) {

        final Module module = ModuleUtil.findModuleForPsiElement(screenFile);
        if (module == null) {
            return new HashMap<>();
        }
        Map<String, Map<String, Map<Integer, JsonObject>>> allScreensViews
                = getAllScreensViews(screenFile.getProject(), module);
        return allScreensViews.get(getScreenName(screenFile));
    }
    public static @NotNull Map<String, Map<String, Map<Integer, JsonObject>>> getAllScreensViews(@NotNull final Project project,
                                                                                                 @NotNull final Module module) {
        CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
        // Rebuilt on any PSI change, since the views depend on file contents. Files with no PSI or
        // no name tag are dropped. When two screen files share a name, the views of the first one
        // found are kept.
        return valuesManager.getCachedValue(module, () -> new CachedValueProvider.Result<>(
                getAllScreens(module).stream().map(vf->(JsonFile)PsiManager.getInstance(module.getProject()).findFile(vf))
                        .filter(e->e!=null && getScreenName(e)!=null).collect(Collectors.toMap(JScreen::getScreenName, JScreen::getScreenViewsNoCache, (first, second) -> first)),
                PsiModificationTracker.MODIFICATION_COUNT,
                ProjectRootManager.getInstance(module.getProject())
        ));
    }
    /**
     * Unlike getName, requires a non-null file; the lookup chain is otherwise the same.
     */
    public static String getScreenName(@NotNull final JsonFile jsonFile) {
        JsonStringLiteral jsonStringLiteral =
                JsonFacade.safeGetPropertyValueOfType(
                        JsonFacade.getTopLevelObject(jsonFile),
                        JScreen.NAME
                );
        return JsonFacade.safeGetValueAsString(
                jsonStringLiteral
        );

    }
    /**
     * Only levels 2, 3 and 4 can be present, so any other level, or null, gives an empty Optional.
     * For example, level 3 yields the ThirdLevelMenu widget's file name when that widget was
     * found.
     */
    @NotNull
    public static Optional<String> getTabsWidgetNameByLevel(@Nullable Integer level,
                                                            @NotNull Project project, @NotNull Module module) {
        if(level != null)
            return Optional.ofNullable(getLevelToTabsWidgetName(project, module).get(level));
        return Optional.empty();
    }
    /**
     * Cached per module and rebuilt on any PSI change or root change, because the widget files can
     * be edited.
     */
    @NotNull
    public static Map<Integer, String> getLevelToTabsWidgetName(@NotNull Project project, @NotNull Module module) {
        CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
        return valuesManager.getCachedValue(module, () ->
                new CachedValueProvider.Result<>(
                        getLevelToTabsWidgetNameNoCache(module),
                        PsiModificationTracker.MODIFICATION_COUNT,
                        ProjectRootManager.getInstance(module.getProject())
                )
        );

    }
    /**
     * Looks up three fixed widget names in the wider scope from SearchScopeUtil. The keys 2 to 4
     * share their numbering with the levels that getScreenViewLevel returns, which also start at
     * 2. The stored value is the PsiFile name of the widget file, and widgets that are not found
     * leave their level out.
     */
    @NotNull
    private static Map<Integer, String> getLevelToTabsWidgetNameNoCache(@NotNull final Module module) {
        @NotNull final Project project = module.getProject();
        final GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module,
                module.getProject()
        );

        final Optional<JsonFile> secondLevelMenu = JWidget.getWidgetByName("SecondLevelMenu", scp, project, module);

        final Optional<JsonFile> thirdLevelMenu = JWidget.getWidgetByName("ThirdLevelMenu", scp, project, module);

        final Optional<JsonFile> fourthLevelMenu = JWidget.getWidgetByName("FourthLevelMenu", scp, project, module);

        final Map<Integer, String> result = new HashMap<>();

        secondLevelMenu.ifPresent(e->result.put(2, e.getName()));

        thirdLevelMenu.ifPresent(e->result.put(3, e.getName()));

        fourthLevelMenu.ifPresent(e->result.put(4, e.getName()));

        return result;
    }
    /**
     * Builds view name -> (nesting level -> menu entry object) from navigation.menu of one file;
     * top-level menu entries are level 2.
     */
    @NotNull

    private static Map<String, Map<Integer, JsonObject>> getScreenViewsNoCache(JsonFile containingFile) {
        final JsonObject topLevelObject = JsonFacade.getTopLevelObject(containingFile);
        final JsonObject navigation =
                JsonFacade.safeGetPropertyValueOfType(topLevelObject, JScreen.NAVIGATION.getName(), JsonObject.class);
        final Map<String, Map<Integer, JsonObject>> viewsAndLevels = new HashMap<>();
        final JsonArray menu =
                JsonFacade.safeGetPropertyValueOfType(navigation, JScreen.MENU.getName(), JsonArray.class);
        final int START_LEVEL = 2;

        // Used only as a holder; it is never incremented, and each deeper child array gets its own
        // new instance one higher.
        final AtomicInteger level = new AtomicInteger(START_LEVEL);

        visitViews(viewsAndLevels, menu, level);
        return viewsAndLevels;
    }

    // Records every menu entry's view under its nesting level, descending into "child" groups one level deeper
    private static void visitViews(Map<String, Map<Integer, JsonObject>> viewsAndLevels, JsonArray viewGroup, AtomicInteger level) {
        // Entries that are not JSON objects are skipped, since only JsonObject children are
        // listed.
        List<JsonObject> valueList = JsonFacade.getChildrenOfTypeAsList(viewGroup, JsonObject.class);
            for (JsonObject e : valueList) {
                JsonStringLiteral viewName =
                        JsonFacade.safeGetPropertyValueOfType(e, JScreen.VIEW_NAME.getName(), JsonStringLiteral.class);
                String viewNameString = JsonFacade.safeGetValueAsString(viewName);
                // Only the first entry per view name and level is kept. For example, "A" at top
                // level, "A" again at top level and "A" inside a child give {A: {2: first top
                // entry, 3: nested entry}}.
                if (viewName != null) {
                    if (!viewsAndLevels.containsKey(viewNameString)) {
                        HashMap<Integer, JsonObject> objectObjectHashMap = new HashMap<>();

                        objectObjectHashMap.put(level.get(), e);
                        viewsAndLevels.put(viewNameString, objectObjectHashMap);
                    } else {
                        Map<Integer, JsonObject> integerJsonObjectMap = viewsAndLevels.get(viewNameString);
                        if (!integerJsonObjectMap.containsKey(level.get()))
                            integerJsonObjectMap.put(level.get(), e);
                        viewsAndLevels.put(viewNameString, integerJsonObjectMap);

                    }
                }

                    // Child arrays are descended even when the entry has no viewName, so grouping
                    // entries without a view still expose their nested views.
                    JsonArray nestedViewGroup =
                            JsonFacade.safeGetPropertyValueOfType(e, JScreen.CHILD.getName(), JsonArray.class);
                    if (nestedViewGroup != null) {
                        visitViews(viewsAndLevels, nestedViewGroup, new AtomicInteger(level.get() + 1));
                    }
            }
    }
    /**
     * Returns the level whose recorded entry holds this exact PSI literal, not just the same text.
     * A second "A" at a level already taken by the first "A" was never recorded, so it gives -1,
     * as do non-literal elements, files without views and unknown names.
     */
    @NotNull
    public static Integer getScreenViewLevel(@NotNull PsiElement viewNamePsiElement) {

        if (viewNamePsiElement instanceof JsonStringLiteral) {
            JsonStringLiteral liViewNamePsiElement = (JsonStringLiteral) viewNamePsiElement;
            JsonFile screenFile = (JsonFile)viewNamePsiElement.getContainingFile();
            final String viewName = JsonFacade.safeGetValueAsString(liViewNamePsiElement);
            Map<String, Map<Integer, JsonObject>> screenViews = getScreenViews(screenFile);
            if (screenViews == null) return -1;
            Map<Integer, JsonObject> integerJsonObjectMap = screenViews.get(viewName);
            if (integerJsonObjectMap == null) return -1;
            // Each recorded entry is a distinct object, so at most one level can match the
            // element, and findFirst does not depend on HashMap order.
            Optional<Integer> viewLevelOptional = integerJsonObjectMap.entrySet().stream().filter((entry) -> {
                JsonStringLiteral viewNamePSI = JsonFacade.safeGetPropertyValueOfType(entry.getValue(), VIEW_NAME.getName(), JsonStringLiteral.class);
                return viewNamePsiElement.equals(viewNamePSI);
            }).map(Map.Entry::getKey).findFirst();
            return viewLevelOptional.orElse(-1);
        }
        return -1;
    }

    /**
     * Both results come from the same cached list: the link is the first injected name whose text
     * equals the value, and the completion list holds every name in list order, duplicates
     * included.
     */
    @NotNull
    public static Pair<Optional<? extends PsiNamedElement>, List<String>> getLinkAndAutocompletionByViewName(
            @NotNull final String value,
            @NotNull Project project, @NotNull Module module) {
        final List<PsiNamedElement> allInjectedScreenNames = JScreen.getAllInjectedScreenNames(project, module);
        final Optional<PsiNamedElement> link = allInjectedScreenNames.stream()
                .filter(e -> value.equals(e.getName()))
                .findFirst();
        final List<String> autocomplete = allInjectedScreenNames
                .stream()
                .map(PsiNamedElement::getName)
                .collect(Collectors.toList());
        return com.intellij.openapi.util.Pair.pair(link, autocomplete);
    }

    /**
     * Cached per module and rebuilt on any PSI change or root change, since renaming a screen
     * changes its injected name.
     */
    public static List<PsiNamedElement> getAllInjectedScreenNames(@NotNull Project project, @NotNull final Module module) {
        CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
        return valuesManager.getCachedValue(module, () -> new CachedValueProvider.Result<>(
                getAllInjectedScreenNamesNoCache(module),
                PsiModificationTracker.MODIFICATION_COUNT,
                ProjectRootManager.getInstance(module.getProject())
        ));
    }

    /**
     * Uses the wider SearchScopeUtil scope rather than getAllScreens, so screens outside the
     * module can also appear. Files whose injected name is null are dropped.
     */
    private static List<PsiNamedElement> getAllInjectedScreenNamesNoCache(@NotNull final Module module) {
            @NotNull final Project project = module.getProject();
            final GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module,
                    module.getProject()
            );
            final List<JsonFile> allScreenFiles = JScreen.getAllScreenFiles(scp, project, module);
            return allScreenFiles
                    .stream()
                    .map(file -> {
                        final JsonObject topLevelObject = JsonFacade.getTopLevelObject(file);
                        final JsonStringLiteral name = JsonFacade.safeGetPropertyValueOfType(topLevelObject, NAME);
                        return JScreen.getScreenFileInjectedName(project, module, name);
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
    /**
     * Not cached; every call queries the filename index with the scope it is given. Each matched
     * file is cast to JsonFile.
     */
    @NotNull
    public static List<JsonFile> getAllScreenFiles(@NotNull GlobalSearchScope scp, @NotNull Project project, @NotNull Module module) {
        List<JsonFile> collect = FilenameIndex.getAllFilesByExt(project, JScreen.NO_LEADING_DOT_SCREEN_JSON, scp)
                .stream()
                .map(vf -> PsiManager.getInstance(project).findFile(vf))
                .map(JsonFile.class::cast)
                .collect(Collectors.toList());

        return collect;
    }
    /**
     * Returns null when the file has no top-level object or no "navigation" property.
     */
    @Nullable
    public static JsonObject getScreenNavigation(@NotNull JsonFile jsonFile) {


        JsonObject topLevelObject = JsonFacade.getTopLevelObject(jsonFile);
        if (topLevelObject == null) return null;
        JsonObject screenNavigation =
                JsonFacade.safeGetPropertyValueOfType(topLevelObject, JScreen.NAVIGATION);
        return screenNavigation;
    }

    /**
     * Flattens the cached view map into the "viewName" properties of the recorded menu entries.
     * Because only the first entry per view and level is kept, skipped duplicates are absent.
     * Order follows HashMap iteration rather than file order, and the result from toList is
     * unmodifiable. A missing view map gives an empty list.
     */
    @NotNull
    public static List<JsonProperty> getViewNamePropertiesForScreen(@NotNull JsonFile screenJsonFile) {
        final List<JsonProperty> list = Optional.ofNullable(JScreen.getScreenViews(screenJsonFile))
                .orElseGet(HashMap::new)
                .values()
                .stream()
                .map(Map::values)
                .flatMap(Collection::stream)
                .map(object -> JsonFacade.getChildrenOfTypeAsList(
                        object,
                        JsonProperty.class
                        )
                                .stream()
                                .filter(property -> property.getName().equals(JScreen.VIEW_NAME.getName()))
                                .toList()
                )
                .flatMap(Collection::stream)
                .toList();
        return list;
    }

    /**
     * Starts from the JsonObject that JsonFacade.getParentOfType finds for the element, and
     * returns a new empty list when there is none.
     */
    @NotNull
    public static List<JsonProperty> getViewNamePropertiesForDefaultViewName(@NotNull PsiElement defaultViewNamePsiElement) {
        final JsonObject defaultViewParent = JsonFacade.getParentOfType(defaultViewNamePsiElement, JsonObject.class);
        if (defaultViewParent == null) {
            return new ArrayList<>();
        }
        return getViewNamePropertiesFromDefaultViewNameObject(defaultViewParent);
    }

    /**
     * Collects "viewName" properties depth-first in document order, entering any "child" array of
     * objects. For example, {viewName:"a", child:[{viewName:"b"}]} yields [a, b]. Unlike
     * visitViews, it records no level and keeps duplicates.
     */
    @NotNull
    private static List<JsonProperty> getViewNamePropertiesFromDefaultViewNameObject(@NotNull PsiElement defaultViewNameJsonObject) {
        List<JsonProperty> result = new ArrayList<>();

        JsonFacade.getChildrenOfTypeAsList(defaultViewNameJsonObject, JsonProperty.class).forEach(property -> {
            if (property.getName().equals(JScreen.VIEW_NAME.getName())) {
                result.add(property);
            } else if (property.getName().equals(JScreen.CHILD.getName())) {
                if(property.getValue() instanceof JsonArray child) {
                    child.getValueList().forEach(childElement -> {
                        if (childElement instanceof JsonObject childObject) {
                            result.addAll(getViewNamePropertiesFromDefaultViewNameObject(childObject));
                        }
                    });
                }
            }
        });

        return result;
    }

    /**
     * Searches only the tree under the default view's enclosing object, not the whole screen.
     */
    @Nullable
    public static JsonProperty getViewNamePropertyForDefaultViewNameByName(@NotNull PsiElement defaultViewName, @NotNull String name) {
        return getViewNamePropertiesFromPropertiesByName(getViewNamePropertiesForDefaultViewName(defaultViewName), name);
    }

    /**
     * Searches only the view entries recorded in the cached map for this screen.
     */
    @Nullable
    public static JsonProperty getViewNamePropertyFromScreenByName(@NotNull JsonFile screenJsonFile, @NotNull String name) {
        return getViewNamePropertiesFromPropertiesByName(getViewNamePropertiesForScreen(screenJsonFile), name);
    }

    /**
     * Returns the first property whose value is a string literal equal to the name; non-literal
     * values never match, and no match gives null.
     */
    @Nullable
    private static JsonProperty getViewNamePropertiesFromPropertiesByName(@NotNull List<JsonProperty> properties, @NotNull String name) {
        return properties.stream().filter(property -> {
            if(property.getValue() instanceof JsonStringLiteral literal) {
                return name.equals(JsonFacade.getValue(literal));
            }
            return false;
        }).findFirst().orElse(null);
    }
}
