/*
 * Supplies IntelliJ PSI helpers for widget description files named with the `.widget.json` suffix.
 * It declares JsonTag constants that name the properties and dotted paths those files use, and
 * JsonTagValue constants for known `type` strings. Static readers take a widget JsonFile or a
 * field JsonObject and fetch top-level values (name, type, title, bc), field lists, layout field
 * keys and the widget references under options. Module-wide lookups go getAllInjectedWidgetNames →
 * getAllWidgetFiles → getAllWidgets, then resolve each file's `name` through
 * SimpleLangToMetaFilesValueInjector. Results are memoised in CachedValuesManager caches on the
 * module or the file, and setNameTagIfChanged is the only method that writes to a file.
 */
package org.quanolin.intellij.community.common.conf;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonBooleanLiteral;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonLiteral;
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

/**
 * Stateless holder of tag constants and static helpers; the only state it reaches is the platform
 * caches attached to modules and files.
 */
public class JWidget {


    public static final String POSTFIX_FIELD_KEY = "FieldKey";
    public static final String NO_LEADING_DOT_WIDGET_JSON = "widget.json";
    public static final String WIDGET_JSON = ".widget.json";

    /**
     * Each JsonTag pairs a property name or dotted path with the PSI class its value is expected
     * to have; the third argument is the array item class, read back through arrayItemType() by
     * the list-walking helpers, and is null for scalar tags.
     */
    public static final JsonTag<JsonStringLiteral> NAME = new JsonTag<>("name", JsonStringLiteral.class, null);
    /**
     * Pattern built by Common from the `name` tag and the `.widget.json` suffix, for matching the
     * value of a widget's name property.
     */
    public static final PsiElementPattern.Capture<JsonValue> WIDGET_NAME_REF_PATTERN =
            Common.createPropertyValuePattern(NAME.getName(), WIDGET_JSON);
    public static final JsonTag<JsonStringLiteral> TITLE = new JsonTag<>("title", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> HIDDEN = new JsonTag<>("hidden", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> LABEL = new JsonTag<>("label", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> TYPE = new JsonTag<>("type", JsonStringLiteral.class, null);
    /**
     * A JsonTagValue couples the path of the `type` tag with one literal value it may hold, so
     * callers compare getValue() against the text of a `type` literal.
     */
    public static final JsonTagValue TYPE_VALUE_FORM = new JsonTagValue(TYPE.getName(), "Form");
    public static final JsonTagValue TYPE_VALUE_LIST = new JsonTagValue(TYPE.getName(), "List");
    public static final JsonTagValue TYPE_VALUE_PICK_LIST_POPUP = new JsonTagValue(TYPE.getName(), "PickListPopup");
    public static final JsonTagValue TYPE_VALUE_ASSOC_LIST_POPUP = new JsonTagValue(TYPE.getName(), "AssocListPopup");
    public static final JsonTagValue TYPE_VALUE_GROUPING_HIERARCHY = new JsonTagValue(TYPE.getName(), "GroupingHierarchy");
    public static final JsonTagValue TYPE_VALUE_INFO = new JsonTagValue(TYPE.getName(), "Info");

    /**
     * Collects the four widget types treated as form-like. It refers to FORM_POPUP and
     * ADDITIONAL_INFO, which are declared further down; that is fine because the list is built at
     * call time, after static initialisation has assigned every constant. List.of returns an
     * immutable list.
     */
    public static List<String> getFormLikeWidgetTypes() {
        return List.of(JWidget.TYPE_VALUE_FORM.getValue(),
                JWidget.TYPE_VALUE_INFO.getValue(),
                JWidget.TYPE_VALUE_FORM_POPUP.getValue(),
                JWidget.TYPE_VALUE_ADDITIONAL_INFO.getValue()
        );
    }

    public static final JsonTagValue TYPE_VALUE_ADDITIONAL_INFO = new JsonTagValue(TYPE.getName(), "AdditionalInfo");
    public static final JsonTagValue TYPE_VALUE_FORM_POPUP = new JsonTagValue(TYPE.getName(), "FormPopup");
    public static final JsonTag<JsonStringLiteral> BC = new JsonTag<>("bc", JsonStringLiteral.class, null);
    public static final JsonTag<JsonObject> SHOW_CONDITION = new JsonTag<>("showCondition", JsonObject.class, null);
    public static final JsonTag<JsonStringLiteral> SHOW_CONDITION_BC_NAME = new JsonTag<>("showCondition.bcName", JsonStringLiteral.class, null);

    /**
     * Tag for the top-level `fields` array whose items are field objects; many FIELDS_* paths
     * below are built by prefixing this name, e.g. FIELDS_KEY becomes "fields.key".
     */
    public static final JsonTag<JsonArray> FIELDS = new JsonTag<>("fields", JsonArray.class, JsonObject.class);
    /**
     * Path "fields.fields" for a field object's nested field array; getWidgetFields looks it up on
     * each top-level field.
     */
    public static final JsonTag<JsonArray> FIELDS_FIELDS = new JsonTag<>(JWidget.FIELDS.getName() + ".fields", JsonArray.class, JsonObject.class);
    /**
     * The path contains a `*` segment, as DEFAULT_ACTION_GROUP_TYPE_KEY does; any wildcard
     * matching is left to the code that reads JsonTag paths.
     */
    public static final JsonTag<JsonStringLiteral> CUSTOM_FIELDS_KEY = new JsonTag<>("*.fieldKey", JsonStringLiteral.class, null);

    public static final JsonTag<JsonStringLiteral> FIELDS_KEY = new JsonTag<>(JWidget.FIELDS.getName() + ".key", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> FIELDS_POPUP_BC_NAME = new JsonTag<>(JWidget.FIELDS.getName() + ".popupBcName", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> POPUP_BC_NAME = new JsonTag<>("popupBcName", JsonStringLiteral.class, null);


    public static final JsonTag<JsonStringLiteral> FIELDS_FIELD_TYPE = new JsonTag<>(JWidget.FIELDS.getName() + ".field" + ".type", JsonStringLiteral.class, null);
    /**
     * The path is "fields.field.fileIdKey", which differs from FIELDS_FILE_ID_KEY below
     * ("fields.fileIdKey") by the extra `field` segment.
     */
    public static final JsonTag<JsonStringLiteral> FIELDS_FIELD_FILE_ID_KEY = new JsonTag<>("fields.field.fileIdKey", JsonStringLiteral.class, null);

    public static final JsonTag<JsonStringLiteral> FIELDS_TYPE =
            new JsonTag<>(JWidget.FIELDS.getName() + "." + JWidget.TYPE.getName(), JsonStringLiteral.class, null);

    public static final JsonTag<JsonBooleanLiteral> FIELDS_HIDDEN =
            new JsonTag<>(JWidget.FIELDS.getName() + "." + JWidget.HIDDEN.getName(), JsonBooleanLiteral.class, null);

    public static final JsonTag<JsonStringLiteral> FIELDS_FORMAT =
            new JsonTag<>(JWidget.FIELDS.getName() + "." + "format", JsonStringLiteral.class, null);

    /**
     * Shares the "fields.hidden" path with FIELDS_HIDDEN; only the expected value class differs
     * (string literal here, boolean literal there).
     */
    public static final JsonTag<JsonStringLiteral> FIELDS_HIDDEN_STRING =
            new JsonTag<>(JWidget.FIELDS.getName() + "." + JWidget.HIDDEN.getName(), JsonStringLiteral.class, null);

    public static final JsonTag<JsonObject> FIELDS_PICK_MAP = new JsonTag<>("fields.pickMap", JsonObject.class, null);
    public static final JsonTag<JsonObject> PICK_MAP = new JsonTag<>("pickMap", JsonObject.class, null);

    /**
     * Known `type` values for a field; isFieldHidden and isFieldMultifield compare against the
     * first two.
     */
    public static final JsonTagValue FIELDS_TYPE_VALUE_HIDDEN = new JsonTagValue(FIELDS_TYPE.getName(), "hidden");
    public static final JsonTagValue FIELDS_TYPE_VALUE_MULTIFIELD = new JsonTagValue(FIELDS_TYPE.getName(), "multifield");
    public static final JsonTagValue FIELDS_TYPE_VALUE_PICK_LIST = new JsonTagValue(FIELDS_TYPE.getName(), "pickList");

    public static final JsonTag<JsonStringLiteral> FIELDS_BG_COLOR_KEY =
            new JsonTag<>(FIELDS.getName() + "." + "bgColorKey", JsonStringLiteral.class, null);

    public static final JsonTag<JsonNumberLiteral> FIELDS_DIGITS =
            new JsonTag<>(FIELDS.getName() + "." + "digits", JsonNumberLiteral.class, null);

    public static final JsonTag<JsonStringLiteral> FIELDS_DISPLAYED_KEY =
            new JsonTag<>(FIELDS.getName() + "." + "displayedKey", JsonStringLiteral.class, null);

    public static final JsonTag<JsonStringLiteral> FIELDS_ASSOCIATE_FIELD_KEY =
            new JsonTag<>(FIELDS.getName() + "." + "associateFieldKey", JsonStringLiteral.class, null);

    public static final JsonTag<JsonStringLiteral> FIELDS_ASSOC_VALUE_KEY =
            new JsonTag<>(FIELDS.getName() + "." + "assocValueKey", JsonStringLiteral.class, null);

    public static final JsonTag<JsonStringLiteral> FIELDS_FILE_ID_KEY =
            new JsonTag<>(FIELDS.getName() + "." + "fileIdKey", JsonStringLiteral.class, null);


    public static final JsonTag<JsonStringLiteral> ACTIONS_KEY = new JsonTag<>("actionKey", JsonStringLiteral.class, null);
    public static final JsonTag<JsonArray> OPTIONS_BUTTONS = new JsonTag<>("options.buttons", JsonArray.class, JsonObject.class);
    public static final JsonTag<JsonObject> OPTIONS = new JsonTag<>("options", JsonObject.class, null);
    public static final JsonTag<JsonObject> RING_PROGRESS_OPTIONS = new JsonTag<>("ringProgressOptions", JsonObject.class, null);
    public static final JsonTag<JsonObject> FUNNEL_OPTIONS = new JsonTag<>("funnelOptions", JsonObject.class, null);
    public static final JsonTag<JsonObject> STEPS_OPTIONS = new JsonTag<>("stepsOptions", JsonObject.class, null);
    public static final JsonTag<JsonObject> LAYOUT = new JsonTag<>(OPTIONS.getName() + "." + "layout", JsonObject.class, null);

    public static final JsonTag<JsonStringLiteral> RING_PROGRESS_OPTIONS_PERCENT_FIELD =
            new JsonTag<>("percentField", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> RING_PROGRESS_OPTIONS_NUMBER_FIELD =
            new JsonTag<>("numberField", JsonStringLiteral.class, null);
    public static final JsonTag<JsonStringLiteral> RING_PROGRESS_OPTIONS_DESCRIPTION_FIELD =
            new JsonTag<>("descriptionField", JsonStringLiteral.class, null);

    public static final JsonTag<JsonStringLiteral> FUNNEL_OPTIONS_DATA_KEY =
            new JsonTag<>("dataKey", JsonStringLiteral.class, null);

    public static final JsonTag<JsonStringLiteral> STEPS_OPTIONS_STEPS_DICTIONARY_KEY =
            new JsonTag<>("stepsDictionaryKey", JsonStringLiteral.class, null);

    /**
     * Object tags for options.create, options.edit and options.read; the widget references inside
     * them are read through getWidget.
     */
    public static final JsonTag<JsonObject> OPTIONS_CREATE =
            new JsonTag<>(OPTIONS.getName() + "." + "create", JsonObject.class, JsonStringLiteral.class);
    public static final JsonTag<JsonObject> OPTIONS_EDIT =
            new JsonTag<>(OPTIONS.getName() + "." + "edit", JsonObject.class, JsonStringLiteral.class);
    public static final JsonTag<JsonObject> OPTIONS_READ =
            new JsonTag<>(OPTIONS.getName() + "." + "read", JsonObject.class, JsonStringLiteral.class);


    /**
     * Plain name `widget`; getWidget uses only its name, to find the property directly inside
     * options.create or options.edit.
     */
    public static final JsonTag<JsonArray> WIDGET = new JsonTag<>("widget", JsonArray.class, JsonObject.class);

    public static final JsonTag<JsonStringLiteral> OPTIONS_CREATE_WIDGET =
            new JsonTag<>(OPTIONS_CREATE.getName() + "." + WIDGET.getName(), JsonStringLiteral.class, null);

    public static final JsonTag<JsonStringLiteral> OPTIONS_EDIT_WIDGET =
            new JsonTag<>(OPTIONS_EDIT.getName() + "." + WIDGET.getName(), JsonStringLiteral.class, null);

    public static final JsonTag<JsonStringLiteral> OPTIONS_READ_WIDGET =
            new JsonTag<>(OPTIONS_READ.getName() + "." + WIDGET.getName(), JsonStringLiteral.class, null);

    public static final JsonTag<JsonArray> LAYOUT_ROWS =
            new JsonTag<>(JWidget.LAYOUT.getName() + "." + "rows", JsonArray.class, JsonObject.class);

    public static final JsonTag<JsonArray> LAYOUT_ROWS_COLS =
            new JsonTag<>(JWidget.LAYOUT_ROWS.getName() + "." + "cols", JsonArray.class, JsonObject.class);

    public static final JsonTag<JsonStringLiteral> LAYOUT_ROWS_COLS_FIELD_KEY =
            new JsonTag<>(JWidget.LAYOUT_ROWS_COLS.getName() + "." + "fieldKey", JsonStringLiteral.class, null);

    public static final JsonTag<JsonObject> ACTION_GROUP_KEY = new JsonTag<>("actionGroups", JsonObject.class, null);

    /**
     * The action group tags are built from the literal "options.actionGroups" rather than from
     * ACTION_GROUPS, although the resulting prefix text is the same.
     */
    public static final JsonTag<JsonArray> INCLUDE_ACTION_OR_ACTION_GROUP_KEY =
            new JsonTag<>("options.actionGroups" + "." + "include", JsonArray.class, JsonStringLiteral.class);
    public static final JsonTag<JsonArray> DEFAULT_ACTION_GROUP_TYPE_KEY =
            new JsonTag<>("options.actionGroups" + ".*." + "type", JsonArray.class, JsonStringLiteral.class);
    public static final JsonTag<JsonArray> DEFAULT_SAVE_ACTION_FIELD_KEY =
            new JsonTag<>("options.actionGroups" + "." + "defaultSave", JsonArray.class, JsonStringLiteral.class);

    public static final JsonTag<JsonArray> EXCLUDE_ACTION_OR_ACTION_GROUP_KEY =
            new JsonTag<>("options.actionGroups" + "." + "exclude", JsonArray.class, JsonStringLiteral.class);
    public static final JsonTag<JsonStringLiteral> LAYOUT_ROWS_COLS_SPAN =
            new JsonTag<>(JWidget.LAYOUT_ROWS_COLS.getName() + "." + "span", JsonStringLiteral.class, null);

    /**
     * Same path as LAYOUT_ROWS_COLS_SPAN but typed as any JsonLiteral, so a number or a string
     * span can be accepted.
     */
    public static final JsonTag<JsonLiteral> LAYOUT_ROWS_COLS_SPAN_COMMON =
            new JsonTag<>(JWidget.LAYOUT_ROWS_COLS.getName() + "." + "span", JsonLiteral.class, null);
    public static final JsonTag<JsonObject> ACTION_GROUPS = new JsonTag<>(OPTIONS.getName() + "." + "actionGroups", JsonObject.class, null);
    public static final JsonTag<JsonArray> ACTION_GROUPS_INCLUDE = new JsonTag<>(ACTION_GROUPS.getName() + "." + "include", JsonArray.class, JsonStringLiteral.class);

    /**
     * Cache key under which getWidgetFileInjectedName stores each file's resolved injected name.
     */
    private static final Key<CachedValue<SimpleNamedElement>> INJECTED_CONTROLLER = Key.create("platform.widget.name.injected");

    /**
     * Reads the string value of the top-level `name` property. No null checks are made between
     * steps, so a null file or a missing property is left to the JsonFacade helpers.
     */
    @Nullable
    public static String getName(@Nullable JsonFile file) {
        final JsonObject widgetTopLevelObject = JsonFacade.getTopLevelObject(file);
        final JsonStringLiteral name = JsonFacade.safeGetPropertyValueOfType(widgetTopLevelObject, JWidget.NAME);
        return JsonFacade.safeGetValueAsString(name);
    }


    /**
     * Same lookup as getName, but returns the PSI literal so callers can navigate to it or edit
     * it.
     */
    @Nullable
    public static JsonStringLiteral getNameLi(@Nullable JsonFile file) {
        final JsonObject widgetTopLevelObject = JsonFacade.getTopLevelObject(file);
        return JsonFacade.safeGetPropertyValueOfType(widgetTopLevelObject, JWidget.NAME);
    }

    /**
     * Resolves the widget's `name` literal to the element injected for it, without caching. It
     * returns null when the file is null or does not belong to a module, because the injector
     * needs a module.
     */
    @Nullable
    public static SimpleNamedElement getInjectedNameNoCache(@Nullable JsonFile file) {
        if (file == null) {
            return null;
        }

        final JsonObject widgetTopLevelObject = JsonFacade.getTopLevelObject(file);
        final JsonStringLiteral name = JsonFacade.safeGetPropertyValueOfType(widgetTopLevelObject, JWidget.NAME);

        final Project project = file.getProject();
        // The module is looked up after the name is read. A file outside any module, such as one
        // in a library, gets null even when it has a name.
        final Module module = ModuleUtil.findModuleForPsiElement(file);

        if (module == null) {
            return null;
        }


        return getWidgetFileInjectedNameNoCache(project, module, name);
    }

    /**
     * Rewrites the top-level `name` value through JsonFacade, which is named for writing only when
     * the value differs.
     */
    public static void setNameTagIfChanged(@NotNull final JsonFile jsonFile, @NotNull final String newValue) {
        final String propName = JWidget.NAME.getName();
        final Class<JsonStringLiteral> valueType = JWidget.NAME.valueType();

        // Guard: the write goes ahead only if NAME's declared value type is a string literal,
        // since newValue is plain text.
        if (!JsonStringLiteral.class.isAssignableFrom(valueType)) {
            return;
        }
        JsonFacade.safeSetTopLevelPropertyIfChanged(jsonFile, propName, newValue);
    }


    /**
     * Walks options → layout → rows → cols and hands each column's fieldKey literal to the
     * consumer, so callers can collect or check every key placed in the form layout.
     */
    public static void visitWidgetLayoutFieldKeys(@Nullable final JsonObject topLevelValue,
                                                  Consumer<JsonStringLiteral> jsonStringLiteralConsumer) {


        JsonObject options = JsonFacade.safeGetPropertyValueOfType(topLevelValue, JWidget.OPTIONS);
        final JsonObject layout = JsonFacade.safeGetPropertyValueOfType(options, JWidget.LAYOUT);
        final JsonArray rows = JsonFacade.safeGetPropertyValueOfType(layout, JWidget.LAYOUT_ROWS);
        final List<? extends JsonValue> rowsList = JsonFacade.getChildrenOfTypeAsList(rows, JWidget.LAYOUT_ROWS.arrayItemType());
        // Each row is cast to JsonObject without a check; the list comes from
        // getChildrenOfTypeAsList with LAYOUT_ROWS' item type, JsonObject.
        rowsList.forEach(row -> {
            final JsonArray cols = JsonFacade.safeGetPropertyValueOfType((JsonObject) row, JWidget.LAYOUT_ROWS_COLS);
            final List<? extends JsonValue> colsList = JsonFacade.getChildrenOfTypeAsList(cols, JWidget.LAYOUT_ROWS_COLS.arrayItemType());
            colsList.forEach(col -> {
                // Non-object columns are skipped. Every column object is passed on, even one
                // without a fieldKey, so the consumer must cope with whatever the lookup yields
                // for a missing key.
                if (col instanceof JsonObject) {
                    JsonObject jsonObject = (JsonObject) col;
                    JsonStringLiteral fieldKey = JsonFacade.safeGetPropertyValueOfType(jsonObject, JWidget.LAYOUT_ROWS_COLS_FIELD_KEY);
                    jsonStringLiteralConsumer.consume(fieldKey);
                }

            });

        });

    }

    /**
     * Module-wide list of widget lookup items, cached on the module. It is rebuilt after any PSI
     * change (PsiModificationTracker.MODIFICATION_COUNT) or any change to project roots, because
     * the item fields come from file contents.
     */
    public static List<WidgetLookupItem> getAllInjectedWidgetNames(@NotNull Project project,
                                                                   @NotNull final Module module) {
        final CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
        return valuesManager.getCachedValue(module, () -> new CachedValueProvider.Result<>(JWidget.getAllInjectedWidgetNamesNoCache(module),
                PsiModificationTracker.MODIFICATION_COUNT, ProjectRootManager.getInstance(module.getProject()))
        );
    }

    /**
     * Builds one WidgetLookupItem per widget file in the module scope. A file whose name resolves
     * to no injected element is dropped, so the list can be shorter than the file list.
     */
    @NotNull
    private static List<WidgetLookupItem> getAllInjectedWidgetNamesNoCache(@NotNull final Module module) {
        Project project = module.getProject();
        final SmartPointerManager pointerManager = SmartPointerManager.getInstance(project);
        List<JsonFile> allWidgetFiles = getAllWidgetFiles(project, module);
        return allWidgetFiles
                .stream().map(e -> {
                    SimpleNamedElement widgetFileInjectedName = JWidget.getWidgetFileInjectedName(e);
                    if (widgetFileInjectedName == null) {
                        return null;
                    }
                    // A smart pointer is stored so the item can outlive reparsing while it sits in
                    // the module cache; callers must call getElement() and handle null.
                    WidgetLookupItem widgetLookupItem = new WidgetLookupItem(pointerManager.createSmartPsiElementPointer(widgetFileInjectedName));
                    widgetLookupItem.type = JWidget.getWidgetType(e);
                    widgetLookupItem.title = JWidget.getWidgetTitle(e);
                    widgetLookupItem.bc = JWidget.getWidgetBC(e);
                    return widgetLookupItem;
                })

                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }


    /**
     * Returns the first widget whose injected element is named exactly `value` (case-sensitive),
     * together with the whole list, so a reference can resolve and offer completion from one
     * cached lookup.
     */
    @NotNull
    public static Pair<Optional<? extends PsiNamedElement>, List<WidgetLookupItem>> getLinkAndAutocompletionByWidgetName(
            @NotNull final String value, @NotNull final Project project, @NotNull final Module module) {

        final List<WidgetLookupItem> allInjectedWidgetNames = JWidget.getAllInjectedWidgetNames(project, module);
        // Items whose pointer no longer resolves are skipped; getElement() is called once to check
        // and again to compare and map.
        final Optional<PsiNamedElement> link =
                allInjectedWidgetNames.stream()
                        .filter(e -> e.injectedNamedElement.getElement() != null
                                && value.equals(e.injectedNamedElement.getElement().getName()))
                        .map(e -> e.injectedNamedElement.getElement()).findFirst();
        return Pair.pair(link, allInjectedWidgetNames);
    }


    /**
     * Field-level counterpart for references to a widget field. The left side is the `key`
     * property of the first field whose key equals fieldName. The right side pairs each field key
     * with a lookup element that shows its type icon and type and its title and label.
     */
    @NotNull
    public static Pair<Optional<? extends PsiElement>, List<Pair<String,? extends LookupElement>>> getLinkAndAutocompletionByWidgetFieldName(
            final JsonFile widgetFile, @NotNull final String fieldName, @NotNull final Project project,
            @NotNull final Module module) {

        // getWidgetFields is walked twice, once filtered by the key string (Triple left) and once
        // unfiltered for completion.
        final Optional<JsonProperty> widgetFieldsFiltered = getWidgetFieldsFiltered(widgetFile, e -> Objects.equals(e.getLeft(), fieldName)).stream().findFirst();
        List<JsonProperty> allWidgetFields = getWidgetFieldsFiltered(widgetFile, e -> true);
        return new Pair<>(widgetFieldsFiltered,
                allWidgetFields.stream()
                        .<Pair<String, ? extends LookupElement>>map(e -> {
                            final List<String> lookupStrings = new ArrayList<>();
                            final JsonValue value = JsonFacade.getValue(e);
                            final JsonObject field = JsonFacade.getParentOfType(value, JsonObject.class);

                            final String title = JsonFacade.safeGetValueAsString(JsonFacade.safeGetPropertyValueOfType(field, JWidget.TITLE));
                            if (title != null) {
                                lookupStrings.add(title);
                            }

                            final String label = JsonFacade.safeGetValueAsString(JsonFacade.safeGetPropertyValueOfType(field, JWidget.LABEL));
                            if (label != null) {
                                lookupStrings.add(label);
                            }

                            final String type = JsonFacade.safeGetValueAsString(JsonFacade.safeGetPropertyValueOfType(field, JWidget.TYPE));
                            // Only string literal keys produce an entry. A field whose key is a
                            // number, or whose key is missing, maps to null and is filtered out
                            // below.
                            final String string = value instanceof JsonStringLiteral ? JsonFacade.safeGetValueAsString(value) : null;
                            if (string == null) {
                                return null;
                            }
                            lookupStrings.add(string);
                            // The icon comes from StandardFieldType when the `type` text maps to a
                            // known type; an unknown or missing type gives no icon.
                            final Optional<StandardFieldType> fieldType = Optional.ofNullable(type).flatMap(StandardFieldType::getByFieldType);
                            // Tail text joins title and label with no separator after one space.
                            // For example, title "Name" and label "Client" give " NameClient",
                            // shown greyed. Title, label and key are all lookup strings, so typing
                            // any of them matches.
                            return Pair.pair(string, LookupElementBuilder.create(string)
                                    .withIcon(fieldType.map(StandardFieldType::getIcon).orElse(null))

                                    .withTypeText(type)
                                    .withTailText(" " + Optional.ofNullable(title).orElse("") + Optional.ofNullable(label).orElse("")
                                            , true)

                                    .withLookupStrings(lookupStrings)

                            );
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList())
        );

    }

    /**
     * Applies the predicate to the (key, field object, enclosing array) triples from
     * getWidgetFields and maps each survivor to the JsonProperty that contains its key literal.
     */
    @NotNull
    private static List<JsonProperty> getWidgetFieldsFiltered(final JsonFile containingFile, final Predicate<Triple<String, JsonObject, JsonArray>> triplePredicate) {
        final List<Triple<String, JsonObject, JsonArray>> widgetFields = JWidget.getWidgetFields(containingFile);
        return widgetFields.stream().filter(triplePredicate).map(e -> {
            final JsonObject middle = e.getMiddle();
            final JsonStringLiteral fieldNamePsi = JsonFacade.safeGetPropertyValueOfType(middle, JWidget.FIELDS_KEY);
            return JsonFacade.getParentOfType(fieldNamePsi, JsonProperty.class);
        }).collect(Collectors.toList());
    }


    /**
     * A field counts as hidden when its `type` string is "hidden" or its `hidden` value is a
     * boolean true. Because && binds tighter than ||, {"type":"hidden"} and {"hidden":true} both
     * qualify, but {"hidden":"true"} as a string does not.
     */
    public static boolean isFieldHidden(@Nullable final JsonObject fieldObject) {
        final JsonStringLiteral fieldType = JsonFacade.safeGetPropertyValueOfType(fieldObject, JWidget.FIELDS_TYPE);
        final JsonBooleanLiteral fieldHiddenAttr = JsonFacade.safeGetPropertyValueOfType(fieldObject, JWidget.FIELDS_HIDDEN);
        return fieldType != null && JWidget.FIELDS_TYPE_VALUE_HIDDEN.getValue().equals(fieldType.getValue())
                ||
                (fieldHiddenAttr != null && fieldHiddenAttr.getValue());
    }

    /**
     * Climbs from a field object to the property holding its array (such as `fields`), then to the
     * object owning that property, and asks whether that owner is a multifield.
     */
    public static boolean isFieldInsideMultifield(@Nullable final JsonObject fieldObject) {
        JsonProperty fieldsProperty = JsonFacade.getParentOfType(fieldObject, JsonProperty.class);
        final JsonObject fieldsPropertyParentObject = JsonFacade.getParentOfType(fieldsProperty, JsonObject.class);

        return isFieldMultifield(fieldsPropertyParentObject);
    }


    /**
     * True only when the object's `type` string equals "multifield" exactly.
     */
    public static boolean isFieldMultifield(@Nullable final JsonObject fieldObject) {
        final JsonStringLiteral fieldType = JsonFacade.safeGetPropertyValueOfType(fieldObject, JWidget.FIELDS_TYPE);
        return fieldType != null && JWidget.FIELDS_TYPE_VALUE_MULTIFIELD.getValue().equals(fieldType.getValue());
    }

    /**
     * Reads the top-level `type` string, such as "Form" or "List"; used for lookup item type text.
     */
    @Nullable
    public static String getWidgetType(@Nullable JsonFile file) {

        final JsonObject widgetTopLevelObject = JsonFacade.getTopLevelObject(file);
        final JsonStringLiteral type = JsonFacade.safeGetPropertyValueOfType(widgetTopLevelObject, JWidget.TYPE);
        return JsonFacade.safeGetValueAsString(type);

    }

    /**
     * Reads the top-level `title` string; used in lookup items.
     */
    @Nullable
    public static String getWidgetTitle(@Nullable JsonFile file) {

        final JsonObject widgetTopLevelObject = JsonFacade.getTopLevelObject(file);
        final JsonStringLiteral title = JsonFacade.safeGetPropertyValueOfType(widgetTopLevelObject, JWidget.TITLE);
        return JsonFacade.safeGetValueAsString(title);

    }

    /**
     * Reads the top-level `bc` string; used in lookup items.
     */
    @Nullable
    public static String getWidgetBC(@Nullable JsonFile file) {

        final JsonObject widgetTopLevelObject = JsonFacade.getTopLevelObject(file);
        final JsonStringLiteral bc = JsonFacade.safeGetPropertyValueOfType(widgetTopLevelObject, JWidget.BC);
        return JsonFacade.safeGetValueAsString(bc);

    }

    /**
     * Gathers the `widget` properties found under options.edit and options.create, edit first.
     * options.read is not consulted, and each branch adds at most one property.
     */
    @NotNull
    public static List<JsonProperty> getOptionsCreateEditWidgetProperties(@NotNull final JsonFile widgetFile) {
        final List<JsonProperty> result = new ArrayList<>();
        final JsonObject topLevelObj = JsonFacade.getTopLevelObject(widgetFile);
        final JsonObject options = JsonFacade.safeGetPropertyValueOfType(topLevelObj, JWidget.OPTIONS);

        result.addAll(getWidget(OPTIONS_EDIT, options));
        result.addAll(getWidget(OPTIONS_CREATE, options));

        return result;
    }

    /**
     * Reaches options → actionGroups → include and wraps the array in an Optional, which is empty
     * when any level is missing.
     */
    @NotNull
    public static Optional<JsonArray> getOptionsIncludeActionProperties(@NotNull final JsonFile widgetFile) {

        final JsonObject topLevelObj = JsonFacade.getTopLevelObject(widgetFile);
        final JsonObject options = JsonFacade.safeGetPropertyValueOfType(topLevelObj, JWidget.OPTIONS);

        final JsonObject actionGroups = JsonFacade.safeGetPropertyValueOfType(options, JWidget.ACTION_GROUPS);

        Optional<JsonArray> optional = Optional.ofNullable(JsonFacade.safeGetPropertyValueOfType(actionGroups, JWidget.INCLUDE_ACTION_OR_ACTION_GROUP_KEY));

        return optional;
    }

    /**
     * Looks up the `type` object inside jsonObject and returns its `widget` property as a list of
     * zero or one element, so callers can append it with addAll.
     */
    @NotNull
    private static List<JsonProperty> getWidget(@NotNull JsonTag<JsonObject> type, @Nullable final JsonObject jsonObject) {
        final List<JsonProperty> result = new ArrayList<>();
        Optional.ofNullable(JsonFacade.safeGetPropertyValueOfType(jsonObject, type)).stream()
                .map(jObject -> jObject.findProperty(WIDGET.getName()))
                .filter(Objects::nonNull)
                .forEach(result::add);
        return result;
    }

    /**
     * Lists widget fields as triples of key string, field object and the array holding it. For
     * each top-level field, nested fields come before the parent, and only objects with a key
     * property are added. A null file gives an empty list.
     */
    @NotNull
    public static List<Triple<String, JsonObject, JsonArray>> getWidgetFields(@Nullable final JsonFile file) {

        final List<Triple<String, JsonObject, JsonArray>> result = new ArrayList<>();
        if (file == null) {
            return result;
        }

        final JsonObject widgetTopLevelObject = JsonFacade.getTopLevelObject(file);
        final JsonArray widgetFields = JsonFacade.safeGetPropertyValueOfType(widgetTopLevelObject, JWidget.FIELDS);
        final List<JsonObject> widgetFieldsObjects = JsonFacade.getChildrenOfTypeAsList(widgetFields, (Class<JsonObject>) JWidget.FIELDS.arrayItemType());

        // The nested array is searched only when a property with FIELDS_FIELDS' name exists on the
        // field object; otherwise only the field itself is considered.
        widgetFieldsObjects.forEach(fieldObject -> {
            JsonProperty nestedFieldsProperty = fieldObject.findProperty(FIELDS_FIELDS.getName());
            if (nestedFieldsProperty != null) {

                final JsonArray nestedFields = JsonFacade.safeGetPropertyValueOfType(fieldObject, JWidget.FIELDS_FIELDS);
                final List<JsonObject> widgetNestedFieldsObjects = JsonFacade.getChildrenOfTypeAsList(nestedFields, (Class<JsonObject>) JWidget.FIELDS_FIELDS.arrayItemType());

                // Nested triples record the nested array as their container, not the top-level
                // `fields` array.
                widgetNestedFieldsObjects.forEach(nestedFieldObject ->
                        addFieldIfFieldKeyExists(result, nestedFieldObject, nestedFields));
            }

            // The parent field is added after its nested fields, so search order puts children
            // first.
            addFieldIfFieldKeyExists(result, fieldObject, widgetFields);

        });
        return result;

    }

    /**
     * Adds a triple only when the object has a property under FIELDS_KEY's name. The key string
     * may still be null when that value is not a string literal, which later filters compare with
     * Objects.equals.
     */
    private static void addFieldIfFieldKeyExists(List<Triple<String, JsonObject, JsonArray>> fieldNameToObject,
                                                 JsonObject fieldObject, JsonArray fieldsTag) {
        final JsonProperty fieldKeyProperty = fieldObject.findProperty(FIELDS_KEY.getName());
        if (fieldKeyProperty != null) {
            final JsonStringLiteral fieldKeyValue = JsonFacade.safeGetPropertyValueOfType(fieldObject, JWidget.FIELDS_KEY);
            fieldNameToObject.add(new ImmutableTriple<>(JsonFacade.safeGetValueAsString(fieldKeyValue), fieldObject,fieldsTag));
        }
    }

    /**
     * Turns the cached widget VirtualFiles into PSI. Files PsiManager cannot load are dropped; the
     * rest are cast to JsonFile, and toList() returns an unmodifiable list.
     */
    @NotNull
    public static List<JsonFile> getAllWidgetFiles(@NotNull final Project project, @NotNull final Module module) {


        final PsiManager psiManager = PsiManager.getInstance(project);
        return JWidget.getAllWidgets(project, module).stream()
                .map(psiManager::findFile)
                .filter(Objects::nonNull)
                .map(JsonFile.class::cast)
                .toList();

    }


    /**
     * Widget files for the module's search scope, cached on the module. The cache is invalidated
     * by VFS structure changes (files added, removed or renamed) and by root changes, but not by
     * edits inside files, since only the file set matters.
     */
    public static Collection<VirtualFile> getAllWidgets(@NotNull final Project project, @NotNull final Module module) {
        final CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
        return valuesManager.getCachedValue(module, () -> new CachedValueProvider.Result<>(JWidget.getAllWidgetsNoCache(module),
                VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS, ProjectRootManager.getInstance(module.getProject())));
    }

    /**
     * The scope comes from SearchScopeUtil, widened beyond the module itself as its name states.
     * Files are matched through the filename index by extension, which is why the constant without
     * the leading dot is used.
     */
    private static Collection<VirtualFile> getAllWidgetsNoCache(@NotNull final Module module) {

        final Project project = module.getProject();
        GlobalSearchScope scope = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
        return FilenameIndex.getAllFilesByExt(project, NO_LEADING_DOT_WIDGET_JSON, scope);
    }


    /**
     * Finds a widget file by its base name: value "clientForm" searches for exactly
     * "clientForm.widget.json" in scp. When several match, the first from the index wins; null
     * value gives empty.
     */
    public static @NotNull Optional<JsonFile> getWidgetByName(@Nullable String value, @NotNull GlobalSearchScope scp,
                                                              @NotNull Project project, @NotNull Module module) {
        if (value == null) {
            return Optional.empty();
        }

        return Stream.of(FilenameIndex.getFilesByName(project, value + WIDGET_JSON, scp)).toList().stream()
                .map(JsonFile.class::cast).findFirst();
    }


    /**
     * Delegates to the injector with the file's `name` literal; the literal may be null when the
     * file has no name.
     */
    @Nullable
    private static SimpleNamedElement getWidgetFileInjectedNameNoCache(@NotNull Project project, @NotNull Module module,
                                                                       @Nullable JsonStringLiteral nameInWidgetFile) {


        return SimpleLangToMetaFilesValueInjector.getInjectedName(project, module, nameInWidgetFile);
    }

    /**
     * Completion and inlay data for one widget. The three strings are filled after construction by
     * getAllInjectedWidgetNamesNoCache and may stay null.
     */
    public static class WidgetLookupItem {

        public String title;
        public String type;
        public String bc;
        @NotNull
        public final SmartPsiElementPointer<PsiNamedElement> injectedNamedElement;

        public WidgetLookupItem(@NotNull SmartPsiElementPointer<PsiNamedElement> injectedNamedElement) {
            this.injectedNamedElement = injectedNamedElement;
        }

        /**
         * Hint text. For example, type Form, title Client and bc client give `type:  "Form", title
         * : "Client", bc:  "client"`, and a null field prints as null inside the quotes.
         */
        public String getInlayString() {
            return "type:  \"" + type +
                    "\", title : \"" + title +
                    "\", bc:  \"" + bc
                    + "\"";
        }


        /**
         * Compact form of the same data, such as `Form(title: Client, bc: client)`.
         */
        public String getLookupText() {
            return type + "(title: " + title +
                    ", bc: " + bc + ")";

        }
    }


    /**
     * Per-file cached injected name stored under INJECTED_CONTROLLER. It is recomputed when the
     * file itself changes or project roots change, and the final true argument asks the cache to
     * track the returned value as well.
     */
    @Nullable
    public static SimpleNamedElement getWidgetFileInjectedName(@NotNull JsonFile jsonFile) {

        return CachedValuesManager.getManager(jsonFile.getProject())
                .getCachedValue(jsonFile, INJECTED_CONTROLLER,
                        () -> new CachedValueProvider.Result<SimpleNamedElement>(
                                JWidget.getWidgetFileInjectedNameNoCache(jsonFile),
                                jsonFile,
                                ProjectRootManager.getInstance(jsonFile.getProject())
                        )
                        , true);
    }

    /**
     * Same steps as getInjectedNameNoCache: read `name`, find the module, and ask the injector. It
     * gives null for a null file or one outside any module.
     */
    @Nullable
    public static SimpleNamedElement getWidgetFileInjectedNameNoCache(@Nullable JsonFile jsonFile) {

        if (jsonFile == null) {
            return null;
        }

        final Project project = jsonFile.getProject();
        final JsonObject topLevelObject = JsonFacade.getTopLevelObject(jsonFile);
        final JsonStringLiteral name = JsonFacade.safeGetPropertyValueOfType(topLevelObject, JWidget.NAME);

        // The module is needed because the injector resolves names within a module.
        final Module module = ModuleUtil.findModuleForPsiElement(jsonFile);

        if (module == null) {
            return null;
        }
        return SimpleLangToMetaFilesValueInjector.getInjectedName(project, module, name);

    }


    /**
     * Takes a property inside a field object, steps up to that object and reads its `type` string,
     * so any property of a field can be used to learn the field's type.
     */
    @Nullable
    public static String getFieldType(@Nullable final JsonProperty fieldObjectProperty) {
        JsonObject fieldObject = JsonFacade.getParentOfType(fieldObjectProperty, JsonObject.class);
        final JsonStringLiteral fieldType = JsonFacade.safeGetPropertyValueOfType(fieldObject, JWidget.FIELDS_TYPE);

        return JsonFacade.safeGetValueAsString(fieldType);
    }

    /**
     * Returns the field's `title` literal, as opposed to the property returned by
     * getFieldTitleProperty.
     */
    @Nullable
    public static JsonStringLiteral getFieldTitle(@Nullable final JsonObject fieldObject) {
        return JsonFacade.safeGetPropertyValueOfType(fieldObject, JWidget.TITLE);
    }

    /**
     * Unlike the JsonFacade-based getters, this calls findProperty directly on fieldObject and
     * returns the whole `title` property, key included.
     */
    @Nullable
    public static JsonProperty getFieldTitleProperty(@Nullable final JsonObject fieldObject) {
        return fieldObject.findProperty((TITLE.getName()));
    }


    /**
     * Returns the whole `hidden` property, whatever its value type, by direct name lookup.
     */
    @Nullable
    public static JsonProperty getFieldHiddenProperty(@Nullable final JsonObject fieldObject) {
        return fieldObject.findProperty((HIDDEN.getName()));
    }


    /**
     * Returns the whole `label` property by direct name lookup.
     */
    @Nullable
    public static JsonProperty getFieldLabelProperty(@Nullable final JsonObject fieldObject) {
        return fieldObject.findProperty((LABEL.getName()));
    }


    /**
     * Immutable pairing of a tag path and one expected string value. The constructor is
     * package-private, so instances are created only inside this package, such as the TYPE_VALUE_*
     * and FIELDS_TYPE_VALUE_* constants.
     */
    public static class JsonTagValue {
        private final String path, value;


        JsonTagValue(@NotNull final String path,
                     @NotNull final String value) {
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
