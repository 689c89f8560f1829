/*
 * Reads and navigates widget JSON files, the ones whose names end in ".widget.json". The JsonTag
 * constants pair a dotted property path with the PSI type its value must have. Static helpers
 * start at a file's top-level object and look up the name, type, title, bc, fields, layout field
 * keys and options entries. Module-wide lookups find every widget file through the filename index
 * and cache that list until files move or roots change. They then turn each file into a
 * WidgetLookupItem that points at its injected name element. The navigation helpers return a pair:
 * the element for a widget or field name, if any, and the full list of completion candidates.
 */
package org.quanolin.intellij.community.common.conf;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonBooleanLiteral;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonNumberLiteral;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.quanolin.intellij.community.common.util.Common;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.quanolin.intellij.community.common.util.SearchScopeUtil;
import org.quanolin.intellij.community.injection.SimpleLangToMetaFilesValueInjector;
import org.quanolin.intellij.community.language.SimpleNamedElement;
import org.quanolin.intellij.community.wigdet.fields.StandardFieldType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static org.quanolin.intellij.community.common.util.JsonFacade.getTopLevelObject;
import static org.quanolin.intellij.community.common.util.JsonFacade.getValue;
import static org.quanolin.intellij.community.common.util.JsonFacade.safeGetPropertyValueOfType;
import static org.quanolin.intellij.community.common.util.JsonFacade.safeSetTopLevelPropertyIfChanged;

public class JWidget {

    /**
     * The filename index's extension lookup takes the extension without its leading dot, so
     * passing this value in getAllWidgetsNoCache matches any name ending in ".widget.json", for
     * example "orders.widget.json".
     */
    public static final String NO_LEADING_DOT_WIDGET_JSON = "widget.json";
    public static final String POSTFIX_KEY = "Key";
    /**
     * Full suffix appended to a bare widget name in getWidgetByName, and used when building
     * WIDGET_NAME_REF_PATTERN.
     */
    public static final String WIDGET_JSON = ".widget.json";

    /**
     * Builds ["Form", "Info", "FormPopup"] in that order on each call from the JsonTagValue
     * constants declared further down; List.of makes the result unmodifiable.
     */
    public static List<String> getFormLikeWidgetTypes() {
        return List.of(TYPE_VALUE_FORM.getValue(), TYPE_VALUE_INFO.getValue(), TYPE_VALUE_FORM_POPUP.getValue());
    }

    /**
     * The third constructor argument is the array item type, read back through arrayItemType()
     * when array children are listed; it is null here because "name" holds a single string.
     */
    public static final JsonTag<JsonStringLiteral> NAME = new JsonTag<>("name", JsonStringLiteral.class, null);

    /**
     * Built through Common from NAME's key and the widget file suffix, so renaming the NAME tag
     * changes what this pattern is built from.
     */
    public static final PsiElementPattern.Capture<JsonValue> WIDGET_NAME_REF_PATTERN = Common.createPropertyValuePattern(
        NAME.getName(),
        WIDGET_JSON
    );

    @Nullable
    public static String getName(@Nullable JsonFile file){
        // The file, even a null one, goes straight into the top-level lookup; the object found
        // then feeds the "name" lookup without any check, and the literal's text is returned.
        JsonObject widgetTopLevelObject = getTopLevelObject(file);
        JsonStringLiteral name = safeGetPropertyValueOfType(widgetTopLevelObject, NAME);
        return JsonFacade.safeGetValue(name);
    }

    @Nullable
    public static JsonStringLiteral getNameLi(@Nullable JsonFile file){
        // Same lookup as getName, but it returns the literal PSI element itself so that callers
        // can navigate to it or edit it.
        JsonObject widgetTopLevelObject = getTopLevelObject(file);
        return safeGetPropertyValueOfType(widgetTopLevelObject, NAME);
    }

    @Nullable
    public static SimpleNamedElement getInjectedNameNoCache(@Nullable JsonFile file){

        // Unlike getName, this checks for null up front, because getProject below is called on the
        // file.
        if (file == null) return null;
        JsonObject widgetTopLevelObject = getTopLevelObject(file);
        JsonStringLiteral name = safeGetPropertyValueOfType(widgetTopLevelObject, NAME);
        Project project = file.getProject();
        Module module = ModuleUtil.findModuleForPsiElement(file);
        // A widget file that belongs to no module yields null, since the injector call needs a
        // module.
        if (module == null) return null;
        return getWidgetFileInjectedNameNoCache(project, module, name);
    }

    public static void setNameTagIfChanged(@NotNull JsonFile jsonFile, @NotNull String newValue) {
        // Hands the new string to JsonFacade's top-level setter for the "name" key.
        String propName = NAME.getName();
        // The write stores a string, so it goes ahead only while NAME's value type is
        // JsonStringLiteral or a subtype of it.
        if (!JsonStringLiteral.class.isAssignableFrom(NAME.valueType())) return;
        safeSetTopLevelPropertyIfChanged(jsonFile, propName, newValue);
    }

    public static final JsonTag<JsonObject> OPTIONS = new JsonTag<>("options", JsonObject.class, null);
    /**
     * The dotted names mirror the nesting options, then layout, then rows, then cols;
     * visitWidgetLayoutFieldKeys applies each tag to the object found with the tag before it.
     */
    public static final JsonTag<JsonObject> LAYOUT = new JsonTag<>("options.layout", JsonObject.class, null);
    /**
     * The JsonObject item type tells getChildrenOfTypeAsList which array elements to list, so each
     * row passed on is an object.
     */
    public static final JsonTag<JsonArray>  LAYOUT_ROWS = new JsonTag<>("options.layout.rows", JsonArray.class, JsonObject.class);
    public static final JsonTag<JsonArray> LAYOUT_ROWS_COLS = new JsonTag<>("options.layout.rows.cols", JsonArray.class, JsonObject.class);
    public static final JsonTag<JsonStringLiteral> LAYOUT_ROWS_COLS_FIELD_KEY = new JsonTag<>("options.layout.rows.cols.fieldKey", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> LAYOUT_ROWS_COLS_SPAN = new JsonTag<>("options.layout.rows.cols.span", JsonStringLiteral.class, null);

    /**
     * Hands each column's fieldKey literal to the consumer, in document order, row by row.
     * Example: rows [{cols:[{fieldKey:"a"},{fieldKey:"b"}]},{cols:[{fieldKey:"c"}]}] gives a, b,
     * c.
     */
    public static void visitWidgetLayoutFieldKeys(@Nullable JsonObject topLevelValue, Consumer<JsonStringLiteral> jsonStringLiteralConsumer){

        // Each lookup receives the previous result unchecked, including a null one when a level is
        // missing.
        JsonObject options = safeGetPropertyValueOfType(topLevelValue, OPTIONS);
        JsonObject layout = safeGetPropertyValueOfType(options, LAYOUT);
        JsonArray rows = safeGetPropertyValueOfType(layout, LAYOUT_ROWS);
        List<? extends JsonValue> rowsList = JsonFacade.getChildrenOfTypeAsList(rows, LAYOUT_ROWS.arrayItemType());
        rowsList.forEach(row -> {
            // The cast relies on rowsList holding only items of LAYOUT_ROWS' JsonObject item type.
            JsonArray cols = JsonFacade.safeGetPropertyValueOfType((JsonObject) row, LAYOUT_ROWS_COLS);
            List<? extends JsonValue> colsList = JsonFacade.getChildrenOfTypeAsList(cols, LAYOUT_ROWS_COLS.arrayItemType());

            colsList.forEach(col -> {
                if (col instanceof JsonObject joCol){
                    JsonStringLiteral fieldKey = safeGetPropertyValueOfType(joCol, LAYOUT_ROWS_COLS_FIELD_KEY);
                    // The consumer is called for every object column, even one with no fieldKey,
                    // so it gets whatever the lookup returns there and must cope with that.
                    jsonStringLiteralConsumer.consume(fieldKey);
                }
            });
        });

    }

    /**
     * The list is cached on the module and rebuilt after any PSI change (MODIFICATION_COUNT) or a
     * project root change. Between changes, callers share one list instance and should not modify
     * it.
     */
    public static List<WidgetLookupItem> getAllInjectedWidgetNames(@NotNull Project project, @NotNull Module module){
        CachedValuesManager valuesManager = CachedValuesManager.getManager(project);

        return valuesManager.getCachedValue(
            module,
            () ->
                new CachedValueProvider.Result<>(
                    getAllInjectedWidgetNamesNoCache(module),
                    PsiModificationTracker.MODIFICATION_COUNT
                    , ProjectRootManager.getInstance(module.getProject()))
        );
    }


    @NotNull
    private static List<WidgetLookupItem> getAllInjectedWidgetNamesNoCache(@NotNull Module module) {
        Project project = module.getProject();
        SmartPointerManager instance = SmartPointerManager.getInstance(project);

        List<JsonFile> allWidgetFiles = getAllWidgetFiles(project, module);

        List<WidgetLookupItem> collect = allWidgetFiles.stream()
                .map(e -> {
                    // Goes through the per-file cached resolution, so a rebuild of this list
                    // reuses names already resolved for unchanged files.
                    SimpleNamedElement injectedName = getWidgetFileInjectedName(e);
                    if (injectedName == null) {
                        return null;
                    }
                    WidgetLookupItem widgetLookupItem =
                            new WidgetLookupItem(instance.createSmartPsiElementPointer(injectedName));
                    // These three values come from @Nullable getters and may be null, which the
                    // item's string builders print as "null".
                    widgetLookupItem.type = getWidgetType(e);
                    widgetLookupItem.title = getWidgetTitle(e);
                    widgetLookupItem.bc = getWidgetBC(e);
                    return widgetLookupItem;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        return collect;
    }

    /**
     * Couples the name pointer with display strings. Only the pointer is set by the constructor;
     * the public fields are filled in afterwards by getAllInjectedWidgetNamesNoCache.
     */
    public static class WidgetLookupItem {
        @NotNull
        public final SmartPsiElementPointer<PsiNamedElement> injectedNamedElement;
        public String title;
        public String type;
        public String bc;

        public WidgetLookupItem(@NotNull SmartPsiElementPointer<PsiNamedElement> injectedNamedElement) {
            this.injectedNamedElement = injectedNamedElement;
        }

        public String getInlayString() {
            // Null fields print as the text null through string concatenation. For example, type
            // "Form", no title and bc "orders" gives: type:  "Form", title : "null", bc:
            // "orders".
            return "type:  \"" + type + "\"" + ", title : \"" + title + "\"" + ", bc:  \"" + bc + "\"";
        }

        public String getLookupText() {
            // Example: type "Form", title "Orders" and bc "orders" give Form(title: Orders, bc:
            // orders).
            return type + "(title: " + title + ", bc: " + bc + ")";
        }
    }

    @NotNull
    public static Pair<Optional<? extends PsiNamedElement>, List<WidgetLookupItem>> getLinkAndAutocompletionByWidgetName(
            @NotNull String value,
            @NotNull Project project,
            @NotNull Module module){
        List<WidgetLookupItem> allInjectedWidgetNames = getAllInjectedWidgetNames(project, module);
        // Takes the first item, in list order, whose live element's name equals value exactly and
        // case-sensitively; items whose pointer no longer resolves are skipped.
        Optional<PsiNamedElement> link = allInjectedWidgetNames.stream()
        .filter(e-> e.injectedNamedElement.getElement() != null && value.equals(e.injectedNamedElement.getElement().getName()))
                .map(e-> e.injectedNamedElement.getElement())
        .findFirst();
        // The full list is returned beside the link, so one call serves both navigation and
        // completion; the link is empty when no name matched.
        return Pair.pair(link, allInjectedWidgetNames);
    }

    public static final JsonTag<JsonStringLiteral> TYPE = new JsonTag<>("type", JsonStringLiteral.class, null);
    /**
     * Each JsonTagValue pairs a property path with one literal value; these three are the ones
     * getFormLikeWidgetTypes returns.
     */
    public static final JsonTagValue TYPE_VALUE_FORM = new JsonTagValue("type", "Form");
    public static final JsonTagValue TYPE_VALUE_INFO = new JsonTagValue("type", "Info");
    public static final JsonTagValue TYPE_VALUE_FORM_POPUP = new JsonTagValue("type", "FormPopup");

    public static final JsonTag<JsonStringLiteral> BC = new JsonTag<>("bc", JsonStringLiteral.class, null);

    public static final JsonTag<JsonObject> SHOW_CONDITION = new JsonTag<>("showCondition", JsonObject.class, null);
    public static final JsonTag<JsonStringLiteral> SHOW_CONDITION_BC_NAME = new JsonTag<>("showCondition.bcName", JsonStringLiteral.class, null);

    public static final JsonTag<JsonArray> FIELDS = new JsonTag<>("fields", JsonArray.class, JsonObject.class);
    // not supported multilevel array
    public static final JsonTag<JsonArray> FIELDS_FIELDS = new JsonTag<>("fields.fields", JsonArray.class, JsonObject.class);
    public static final JsonTag<JsonStringLiteral> CUSTOM_FIELDS_KEY = new JsonTag<>("*.fieldKey", JsonStringLiteral.class, null);
    /**
     * This is the key that getWidgetFields, addFieldIfFieldKeyExists and getWidgetFieldsFiltered
     * read as a field's name.
     */
    public static final JsonTag<JsonStringLiteral> FIELDS_KEY = new JsonTag<>("fields.key", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> FIELDS_POPUP_BC_NAME = new JsonTag<>("fields.popupBcName", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> POPUP_BC_NAME = new JsonTag<>("popupBcName", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> FIELDS_FIELD_TYPE = new JsonTag<>("fields.field.type", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> FIELDS_FIELD_FILE_ID_KEY = new JsonTag<>("fields.field.fileIdKey", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> FIELDS_TYPE = new JsonTag<>("fields.type", JsonStringLiteral.class, null);
    /**
     * Two tags share the path "fields.hidden" with different value types; isFieldHidden uses this
     * boolean one.
     */
    public static final JsonTag<JsonBooleanLiteral> FIELDS_HIDDEN = new JsonTag<>("fields.hidden", JsonBooleanLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> FIELDS_HIDDEN_STRING = new JsonTag<>("fields.hidden", JsonStringLiteral.class, null);
    public static final JsonTag<JsonObject> FIELDS_PICK_MAP = new JsonTag<>("fields.pickMap", JsonObject.class, null);
    public static final JsonTag<JsonStringLiteral> TITLE = new JsonTag<>("title", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> HIDDEN = new JsonTag<>("hidden", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> LABEL = new JsonTag<>("label", JsonStringLiteral.class, null);
    /**
     * Compared against a field's type text by isFieldHidden; the multifield value below is used by
     * isFieldMultifield.
     */
    public static final JsonTagValue FIELDS_TYPE_VALUE_HIDDEN = new JsonTagValue("fields.type", "hidden");
    public static final JsonTagValue FIELDS_TYPE_VALUE_MULTIFIELD = new JsonTagValue("fields.type", "multifield");
    public static final JsonTagValue FIELDS_TYPE_VALUE_PICK_LIST = new JsonTagValue("fields.type", "pickList");
    public static final JsonTag<JsonStringLiteral> FIELDS_BG_COLOR_KEY = new JsonTag<>("fields.bgColorKey", JsonStringLiteral.class, null);
    public static final JsonTag<JsonNumberLiteral> FIELDS_DIGITS = new JsonTag<>("fields.digits", JsonNumberLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> FIELDS_DISPLAYED_KEY = new JsonTag<>("fields.displayedKey", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> FIELDS_ASSOCIATE_FIELD_KEY = new JsonTag<>("fields.associateFieldKey", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> FIELDS_ASSOC_VALUE_KEY = new JsonTag<>("fields.assocValueKey", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> FIELDS_FILE_ID_KEY = new JsonTag<>("fields.fileIdKey", JsonStringLiteral.class, null);

    public static final JsonTag<JsonStringLiteral> ACTIONS_KEY = new JsonTag<>("actionKey", JsonStringLiteral.class, null);

    public static final JsonTag<JsonArray> OPTIONS_BUTTONS = new JsonTag<>("options.buttons", JsonArray.class, JsonObject.class);

    public static final JsonTag<JsonObject> OPTIONS_CREATE = new JsonTag<>("options.create", JsonObject.class, JsonStringLiteral.class);
    public static final JsonTag<JsonObject> OPTIONS_EDIT = new JsonTag<>("options.edit", JsonObject.class, JsonStringLiteral.class);

    public static final JsonTag<JsonArray> WIDGET = new JsonTag<>("widget", JsonArray.class, JsonObject.class);
    /**
     * The concatenation gives "options.create.widget", and the next line gives
     * "options.edit.widget".
     */
    public static final JsonTag<JsonObject> OPTIONS_CREATE_WIDGET = new JsonTag<>("options.create." + WIDGET.getName(), JsonObject.class, JsonStringLiteral.class);
    public static final JsonTag<JsonObject> OPTIONS_EDIT_WIDGET = new JsonTag<>("options.edit." + WIDGET.getName(), JsonObject.class, JsonStringLiteral.class);

    public static final JsonTag<JsonObject> ACTION_GROUPS = new JsonTag<>("options.actionGroups", JsonObject.class, null);

    public static final JsonTag<JsonArray> ACTION_GROUPS_INCLUDE = new JsonTag<>("options.actionGroups.include", JsonArray.class, JsonStringLiteral.class);

    @NotNull
    public static List<JsonProperty> getOptionsCreateEditWidgetProperties(@NotNull JsonFile widgetFile){

        List<JsonProperty> result = new ArrayList<>();
        JsonObject topLevelObj = getTopLevelObject(widgetFile);
        // A missing "options" is passed on to getWidget, which then yields an empty list for both
        // lookups.
        JsonObject options = safeGetPropertyValueOfType(topLevelObj, OPTIONS);
        result.addAll(getWidget(OPTIONS_EDIT, options));
        result.addAll(getWidget(OPTIONS_CREATE, options));
        return result;
    }

    /**
     * Follows options, then actionGroups, then the include array, and wraps the result, so a
     * missing level at any point gives an empty Optional rather than null.
     */
    @NotNull
    public static Optional<JsonArray> getOptionsIncludeActionProperties(@NotNull JsonFile widgetFile){
        JsonObject topLevelObj = getTopLevelObject(widgetFile);
        JsonObject options = safeGetPropertyValueOfType(topLevelObj, OPTIONS);
        JsonObject actionGroups = safeGetPropertyValueOfType(options, ACTION_GROUPS);
        // Uses INCLUDE_ACTION_OR_ACTION_GROUP_KEY, which has the same path and types as
        // ACTION_GROUPS_INCLUDE.
        return Optional.ofNullable(safeGetPropertyValueOfType(actionGroups, INCLUDE_ACTION_OR_ACTION_GROUP_KEY));
    }

    /**
     * Returns the "widget" property of the object found under the given tag, as a list of at most
     * one; an absent object, or one without "widget", gives an empty list.
     */
    @NotNull
    private static List<JsonProperty> getWidget(@NotNull JsonTag<JsonObject> type, @Nullable JsonObject jsonObject){

        List<JsonProperty> result = new ArrayList<>();
        // Optional.stream turns a missing object into an empty stream, so no explicit null branch
        // is needed.
        Optional.ofNullable( safeGetPropertyValueOfType(jsonObject, type)).stream()
                .map(jObject -> jObject.findProperty(WIDGET.getName()))
                .filter(Objects::nonNull)
                .forEach(result::add)
                ;
        return result;
    }

    /**
     * @return tuple(fieldName, fieldObject, fieldsTag)
     * */

    @NotNull
    public static List<Triple<String, JsonObject, JsonArray>> getWidgetFields(@Nullable JsonFile file) {

        // Builds one triple per keyed field. Example: fields
        // [{key:"a"},{key:"m",fields:[{key:"b"},{title:"x"}]}] gives (a, its object, top fields),
        // (b, its object, m's fields), (m, its object, top fields); {title:"x"} has no key and is
        // left out.
        List<Triple<String, JsonObject, JsonArray>> result = new ArrayList<>();
        // A null file gives an empty, modifiable list, never null.
        if (file == null) return result;
        JsonObject widgetTopLevelObject = getTopLevelObject(file);
        JsonArray widgetFields = safeGetPropertyValueOfType(widgetTopLevelObject, FIELDS);
        List<JsonObject> widgetFieldsObjects = JsonFacade.getChildrenOfTypeAsList(widgetFields, FIELDS.arrayItemType());

        widgetFieldsObjects.forEach(fieldObject -> {
            // Only the presence of a nested "fields" property decides whether its children are
            // collected; their own nested arrays are not descended into.
            JsonProperty nestedFieldsProperty = fieldObject.findProperty(FIELDS_FIELDS.getName());

            if (nestedFieldsProperty != null) {
                JsonArray nestedFields = safeGetPropertyValueOfType(fieldObject, FIELDS_FIELDS);
                List<JsonObject> widgetNestedFieldsObjects = JsonFacade.getChildrenOfTypeAsList(nestedFields, FIELDS_FIELDS.arrayItemType());
                // Nested entries are added before their parent, and they carry the nested array,
                // not the top-level one, as their third element.
                widgetNestedFieldsObjects.forEach(nestedFieldObject -> addFieldIfFieldKeyExists(result, nestedFieldObject, nestedFields));
            }
            // The parent is added whether or not it had nested fields, as long as it has a key.
            addFieldIfFieldKeyExists(result, fieldObject, widgetFields);
        });

        return result;
    }

    private static void addFieldIfFieldKeyExists(List<Triple<String, JsonObject, JsonArray>> fieldNameToObject, JsonObject fieldObject, JsonArray fieldsTag) {
        // Only a present "key" property adds an entry; the name is then read through the
        // string-typed FIELDS_KEY lookup. A key with a non-string value still adds an entry, with
        // whatever safeGetValue yields as its name.
        JsonProperty fieldKeyProperty = fieldObject.findProperty(FIELDS_KEY.getName());
        if (fieldKeyProperty != null) {
            JsonStringLiteral fieldKeyValue = safeGetPropertyValueOfType(fieldObject, FIELDS_KEY);
            fieldNameToObject.add(new ImmutableTriple<>(JsonFacade.safeGetValue(fieldKeyValue), fieldObject, fieldsTag));
        }
    }

    public static final JsonTag<JsonArray> DEFAULT_ACTION_GROUP_TYPE_KEY = new JsonTag<>("options.actionGroups.*.type", JsonArray.class, JsonStringLiteral.class);
    public static final JsonTag<JsonArray> DEFAULT_SAVE_ACTION_FIELD_KEY = new JsonTag<>("options.actionGroups.defaultSave", JsonArray.class, JsonStringLiteral.class);
    public static final JsonTag<JsonObject> ACTION_GROUP_KEY = new JsonTag<>("actionGroups", JsonObject.class, null);
    /**
     * Same path and types as ACTION_GROUPS_INCLUDE; this is the tag
     * getOptionsIncludeActionProperties reads.
     */
    public static final JsonTag<JsonArray> INCLUDE_ACTION_OR_ACTION_GROUP_KEY = new JsonTag<>("options.actionGroups.include", JsonArray.class, JsonStringLiteral.class);
    public static final JsonTag<JsonArray> EXCLUDE_ACTION_OR_ACTION_GROUP_KEY = new JsonTag<>("options.actionGroups.exclude", JsonArray.class, JsonStringLiteral.class);

    @NotNull
    public static List<JsonFile> getAllWidgetFiles(@NotNull Project project, @NotNull Module module){
        // Turns the cached virtual files into PSI, drops those PsiManager cannot load and casts
        // the rest to JsonFile; toList makes the result unmodifiable.
        PsiManager instance = PsiManager.getInstance(project);
        return getAllWidgets(project, module).stream().map(instance::findFile).filter(Objects::nonNull).map(file-> (JsonFile) file).toList();
    }

    public static Collection<VirtualFile> getAllWidgets(@NotNull Project project, @NotNull Module module){
        // Cached on the module and recomputed when files are created, deleted, moved or renamed
        // (VFS_STRUCTURE_MODIFICATIONS), or when project roots change; edits to a file's content
        // alone do not invalidate it.
        CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
        return valuesManager.getCachedValue(
            module,
            () ->
                new CachedValueProvider.Result<>(
                    getAllWidgetsNoCache(module),
                    VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS
                    , ProjectRootManager.getInstance(module.getProject()))
        );
    }

    private static Collection<VirtualFile> getAllWidgetsNoCache(@NotNull Module module){
        @NotNull Project project = module.getProject();
        // The scope is built by SearchScopeUtil from the module, and which widget files are found
        // depends entirely on it.
        GlobalSearchScope scope = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
        return FilenameIndex.getAllFilesByExt(project,
                NO_LEADING_DOT_WIDGET_JSON, scope);
    }


    @NotNull
    public static Optional<JsonFile> getWidgetByName(@Nullable String value, @NotNull GlobalSearchScope scp, @NotNull Project project, @NotNull Module module){
        // Looks up "<value>.widget.json" by exact file name, so "orders" becomes
        // "orders.widget.json". When several files match, the first in the index's order is
        // returned; a null value gives empty.
        if (value == null) return Optional.empty();
        return Stream.of(FilenameIndex.getFilesByName(project, value + WIDGET_JSON, scp)).toList().stream().map(file -> (JsonFile) file)
                .findFirst()
                ;
    }

    // use getWidgetFileInjectedName
    @Nullable
    private static SimpleNamedElement getWidgetFileInjectedNameNoCache(@NotNull Project project, @NotNull Module module, @Nullable JsonStringLiteral nameInWidgetFile) {
        // A null literal is passed on to the injector as is.
        return SimpleLangToMetaFilesValueInjector.getInjectedName(project, module, nameInWidgetFile);
    }

    /**
     * Key under which getWidgetFileInjectedName caches each widget file's resolved name.
     */
    private static final Key<CachedValue<SimpleNamedElement>> INJECTED_CONTROLLER = Key.create("platform.widget.name.injected");
    @Nullable
    public static SimpleNamedElement getWidgetFileInjectedName(@NotNull JsonFile jsonFile) {
        // The cached name is recomputed when this file changes or project roots change; the final
        // true also makes the returned value itself a tracked dependency.
        return CachedValuesManager.getManager(jsonFile.getProject()).getCachedValue(
                jsonFile, INJECTED_CONTROLLER,
                () -> new CachedValueProvider.Result<>(
                        getWidgetFileInjectedNameNoCache(jsonFile),
                        jsonFile, ProjectRootManager.getInstance(jsonFile.getProject())),
                true
        );
    }

    /**
     * Resolves a widget file's "name" literal to its injected element without caching; it is the
     * provider behind getWidgetFileInjectedName. A null file, or a file outside any module, gives
     * null.
     */
    @Nullable
    public static SimpleNamedElement getWidgetFileInjectedNameNoCache(@Nullable JsonFile jsonFile) {
        if (jsonFile == null) return null;
        Project project = jsonFile.getProject();
        JsonObject topLevelObject = JsonFacade.getTopLevelObject(jsonFile);
        JsonStringLiteral name = JsonFacade.safeGetPropertyValueOfType(topLevelObject, NAME);
        Module module = ModuleUtil.findModuleForPsiElement(jsonFile);
        if (module == null) return null;
        return SimpleLangToMetaFilesValueInjector.getInjectedName(project, module, name);
    }

    /**
     * Takes a property inside a field object, such as its "key", climbs to the enclosing object
     * and returns the text of that object's "type".
     */
    @Nullable
    public static String getFieldType(@Nullable JsonProperty fieldObjectProperty) {

        JsonObject fieldObject = JsonFacade.getParentOfType(fieldObjectProperty, JsonObject.class);
        JsonStringLiteral fieldType = safeGetPropertyValueOfType(
                fieldObject,
                FIELDS_TYPE);
        return JsonFacade.safeGetValue(fieldType);
    }

    /**
     * Returns the title literal itself rather than its text, so callers can point at or replace
     * it.
     */
    @Nullable
    public static JsonStringLiteral getFieldTitle(@Nullable JsonObject fieldObject) {

        return safeGetPropertyValueOfType(
                fieldObject,
                TITLE);
    }

    /**
     * These three getters return the whole property, key included, or null for a null object or a
     * missing key; they do not check the value's type.
     */
    @Nullable
    public static JsonProperty getFieldTitleProperty(@Nullable JsonObject fieldObject) {

        return fieldObject == null ? null : fieldObject.findProperty(TITLE.getName());
    }

    @Nullable
    public static JsonProperty getFieldHiddenProperty(@Nullable JsonObject fieldObject) {

        return fieldObject == null ? null : fieldObject.findProperty(HIDDEN.getName());
    }

    @Nullable
    public static JsonProperty getFieldLabelProperty(@Nullable JsonObject fieldObject) {

        return fieldObject == null ? null : fieldObject.findProperty(LABEL.getName());
    }

    @NotNull
    public static Pair<Optional<? extends PsiElement>, List<Pair<String, ? extends LookupElement>>> getLinkAndAutocompletionByWidgetFieldName(
            JsonFile widgetFile,
            @NotNull String fieldName,
            @NotNull Project project,
            @NotNull Module module) {

        // The link is the first field, in getWidgetFields order, whose key text equals fieldName;
        // nested fields are searched as well.
        Optional<JsonProperty> linkField = getWidgetFieldsFiltered(widgetFile, e -> Objects.equals(e.getLeft(), fieldName))
                .stream()
                .findFirst();

        // The predicate accepts every field, so completion offers every keyed field, nested ones
        // included.
        List<JsonProperty> allWidgetFields = getWidgetFieldsFiltered(widgetFile, e -> true);

        Pair<Optional<? extends PsiElement>, List<Pair<String, ? extends LookupElement>>> pair = new Pair<>(
                linkField,
                allWidgetFields.stream()
                        .map(e -> {
                            List<String> lookupStrings = new ArrayList<>();
                            // e is a field's "key" property; its value and the object around that
                            // value supply the field's other attributes.
                            JsonValue value = getValue(e);
                            JsonObject field = JsonFacade.getParentOfType(value, JsonObject.class);

                            String title = JsonFacade.safeGetValue(safeGetPropertyValueOfType(field, TITLE));
                            if (title != null) lookupStrings.add(title);
                            String label = JsonFacade.safeGetValue(safeGetPropertyValueOfType(field, LABEL));
                            if (label != null) lookupStrings.add(label);
                            String type = JsonFacade.safeGetValue(safeGetPropertyValueOfType(field, TYPE));

                            // Fields whose key value is not a string literal are dropped from
                            // completion by the null filter below.
                            String string = value instanceof JsonStringLiteral liValue ? JsonFacade.safeGetValue(liValue) : null;
                            if (string == null) return null;
                            // Title, label and key are all lookup strings, so typing any of them
                            // finds the item.
                            lookupStrings.add(string);
                            // Maps the type text to a StandardFieldType for the icon; an absent or
                            // unrecognised type gives no icon.
                            Optional<StandardFieldType> fieldType = Optional.ofNullable(type).flatMap(StandardFieldType::getByFieldType);

                            return Pair.pair(
                                    string,
                                    LookupElementBuilder.create(string)
                                            .withIcon(fieldType.map(StandardFieldType::getIcon).orElse(null))
                                            .withTypeText(type)
                                            .withTailText(" " +  Optional.ofNullable(title).orElse("") +  Optional.ofNullable(label).orElse(""), true).withLookupStrings(lookupStrings)
                            );

                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList())
        );
        return pair;
    }

    /**
     * @param fieldNamePredicate Triple.left - fieldName, Triple.middle - fieldObject, Triple.right - fieldsTag
     * */
    @NotNull
    private static List<JsonProperty> getWidgetFieldsFiltered(JsonFile containingFile, Predicate<Triple<String, JsonObject, JsonArray>> fieldNamePredicate){

        // Filters the triples from getWidgetFields, then maps each kept field back to its "key"
        // property by climbing from the key literal.
        List<Triple<String, JsonObject, JsonArray>> widgetFields = getWidgetFields(containingFile);
        List<JsonProperty> collect = widgetFields.stream().filter(fieldNamePredicate)
                .map(e -> {
                    JsonObject middle = e.getMiddle();
                    JsonStringLiteral fieldNamePsi = safeGetPropertyValueOfType(middle, FIELDS_KEY);
                    return JsonFacade.getParentOfType(fieldNamePsi, JsonProperty.class);
                }).collect(Collectors.toList());
        return collect;
    }

    /**
     * Hidden when the type text is exactly "hidden", or when "hidden" is a boolean literal that is
     * true. For example, {type:"input", hidden:true} and {type:"hidden"} both give true.
     */
    public static boolean isFieldHidden(@Nullable JsonObject fieldObject) {

        JsonStringLiteral fieldType = safeGetPropertyValueOfType(fieldObject, FIELDS_TYPE);
        JsonBooleanLiteral fieldHiddenAttr = safeGetPropertyValueOfType(fieldObject, FIELDS_HIDDEN);
        // && binds tighter than ||, so each side checks its own literal for null before reading
        // it.
        return fieldType != null && FIELDS_TYPE_VALUE_HIDDEN.getValue().equals(fieldType.getValue())
                || (fieldHiddenAttr != null && fieldHiddenAttr.getValue());
    }


    /**
     * Climbs from the field object to the property holding its array, then to the object owning
     * that property. For {type:"multifield", fields:[{key:"b"}]}, the field {key:"b"} reaches the
     * multifield object and gives true.
     */
    public static boolean isFieldInsideMultifield(@Nullable JsonObject fieldObject) {

        JsonProperty fieldsProperty = JsonFacade.getParentOfType(fieldObject, JsonProperty.class);
        JsonObject fieldsPropertyParentObject = JsonFacade.getParentOfType(fieldsProperty, JsonObject.class);
        return isFieldMultifield(fieldsPropertyParentObject);
    }

    public static boolean isFieldMultifield(@Nullable JsonObject fieldObject) {
        JsonStringLiteral fieldType = safeGetPropertyValueOfType(fieldObject, FIELDS_TYPE);
        // True only when the type text equals "multifield" exactly, case-sensitively; a missing
        // type gives false.
        return fieldType != null && FIELDS_TYPE_VALUE_MULTIFIELD.getValue().equals(fieldType.getValue());
    }

    @Nullable
    public static String getWidgetType(@Nullable JsonFile file) {
        // Same pattern as getName, for "type"; getWidgetTitle and getWidgetBC below do the same
        // for "title" and "bc", and all three feed WidgetLookupItem.
        JsonObject widgetTopLevelObject = getTopLevelObject(file);
        JsonStringLiteral type = safeGetPropertyValueOfType(widgetTopLevelObject, TYPE);
        return JsonFacade.safeGetValue(type);
    }

    @Nullable
    public static String getWidgetTitle(@Nullable JsonFile file) {
        JsonObject widgetTopLevelObject = getTopLevelObject(file);
        JsonStringLiteral title = safeGetPropertyValueOfType(widgetTopLevelObject, TITLE);
        return JsonFacade.safeGetValue(title);
    }

    @Nullable
    public static String getWidgetBC(@Nullable JsonFile file) {
        JsonObject widgetTopLevelObject = getTopLevelObject(file);
        JsonStringLiteral bc = safeGetPropertyValueOfType(widgetTopLevelObject, BC);
        return JsonFacade.safeGetValue(bc);
    }

    /**
     * Pairs a dotted property path with one literal value; the checks in this file compare
     * getValue against a field's text. The package-private constructor keeps creation within this
     * package.
     */
    public static class JsonTagValue {
        private final String path;
        private final String value;

        JsonTagValue(@NotNull String path, @NotNull String value) {
            this.path = path;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getPath() {
            return path;
        }
    }

}
