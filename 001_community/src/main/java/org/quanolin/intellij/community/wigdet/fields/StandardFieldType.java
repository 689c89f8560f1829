/*
 * Catalogue of the standard widget field types, each tied to a lookup key, a relative
 * documentation path, an icon and, for each AwareResponseServiceType, the generator classes that
 * can produce that field. Callers first resolve a constant from a field-type string with
 * getByFieldType, then pass it to getGeneratorClz with a service type to get the candidate
 * generator classes, and use getIcon and the two documentation URL getters for display. All
 * per-constant state is fixed when the enum class is initialised and never changes afterwards.
 * Map.ofEntries builds an unmodifiable map and throws on a duplicate key, so a constant listing
 * the same service type twice would fail class initialisation.
 */
package org.quanolin.intellij.community.wigdet.fields;

import static java.util.Map.entry;
import static java.util.Map.ofEntries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.Icon;

import org.quanolin.intellij.community.icons.PlatformIcons;
import org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator.CheckboxFieldGeneratorAnySource;
import org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator.DateFieldGeneratorAnySource;
import org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator.DateTimeFieldGeneratorAnySource;
import org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator.DictionaryEnumFieldGeneratorAnySource;
import org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator.FileUploadFieldGeneratorAnySource;
import org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator.HiddenOrHintFieldGeneratorAnySource;
import org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator.InputFieldGeneratorAnySource;
import org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator.NumberOrPercentOrMoneyFieldGeneratorAnySource;
import org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator.NumberOrPercentOrMoneyFieldWithDigitsGeneratorAnySource;
import org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator.TimeFieldGeneratorAnySource;
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator;
import org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator.CheckboxFieldGeneratorVersionAware;
import org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator.DateFieldGeneratorVersionAware;
import org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator.DateTimeFieldGeneratorVersionAware;
import org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator.DictionaryEnumFieldGeneratorVersionAware;
import org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator.FileUploadFieldGeneratorVersionAware;
import org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator.HiddenOrHintFieldGeneratorVersionAware;
import org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator.InputFieldGeneratorVersionAware;
import org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator.MultipleSelectFieldCommaSeparatedGeneratorVersionAware;
import org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator.MultipleSelectFieldGeneratorVersionAware;
import org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator.MultivalueFieldGeneratorVersionAware;
import org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator.NumberOrPercentOrMoneyFieldGeneratorVersionAware;
import org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator.NumberOrPercentOrMoneyFieldWithDigitsGeneratorVersionAware;
import org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator.PickListFieldGeneratorVersionAware;
import org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator.TimeFieldGeneratorVersionAware;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Constant order matters only to getByFieldType, which returns the first constant whose key
 * matches; the keys shown here are all distinct, so that order does not currently change any
 * lookup result.
 */
public enum StandardFieldType {
    /**
     * Plain input and text below share the same generator classes for both service types, so they
     * differ only in key, documentation path and icon.
     */
    input(
            "input",
            "widget_field_input/",
            PlatformIcons.input,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(InputFieldGeneratorVersionAware.class)
                    ),
                    entry(
                            AwareResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(InputFieldGeneratorAnySource.class)
                    )
            )
    ),
    /**
     * Radio further down reuses these same dictionary generators, so a change to the dictionary
     * generator classes also changes how radio fields are produced.
     */
    dictionary(
            "dictionary",
            "widget_field_dictionary/",
            PlatformIcons.dictionary,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(DictionaryEnumFieldGeneratorVersionAware.class)
                    ),
                    entry(
                            AwareResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(DictionaryEnumFieldGeneratorAnySource.class)
                    )
            )
    ),
    /**
     * Hidden and hint both map to the HiddenOrHint generator pair, one class per service type.
     */
    hidden(
            "hidden",
            "widget_field_hidden/",
            PlatformIcons.hidden,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(HiddenOrHintFieldGeneratorVersionAware.class)
                    ),
                    entry(
                            AwareResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(HiddenOrHintFieldGeneratorAnySource.class)
                    )
            )
    ),
    /**
     * Uses the input generators rather than dedicated ones, so getGeneratorClz(text, type) returns
     * the same list contents as getGeneratorClz(input, type).
     */
    text(
            "text",
            "widget_field_text/",
            PlatformIcons.text,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(InputFieldGeneratorVersionAware.class)
                    ),
                    entry(
                            AwareResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(InputFieldGeneratorAnySource.class)
                    )
            )
    ),
    /**
     * Each date-family constant has exactly one generator per service type; the time, dateTime and
     * dateTimeWithSeconds constants follow the same shape.
     */
    date(
            "date",
            "widget_field_date/",
            PlatformIcons.date,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(DateFieldGeneratorVersionAware.class)
                    ),
                    entry(
                            AwareResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(DateFieldGeneratorAnySource.class)
                    )
            )
    ),
    /**
     * Time and timeWithFormat share generators, documentation path and icon, so
     * getDocumentationUrl gives the same address for both.
     */
    time(
            "time",
            "widget_field_time/",
            PlatformIcons.time,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(TimeFieldGeneratorVersionAware.class)
                    ),
                    entry(
                            AwareResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(TimeFieldGeneratorAnySource.class)
                    )
            )
    ),
    /**
     * Its lookup key "timeWithFormat" is distinct from "time", so getByFieldType can still tell
     * the two apart even though the rest of their data is identical.
     */
    timeWithFormat(
            "timeWithFormat",
            "widget_field_time/",
            PlatformIcons.time,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(TimeFieldGeneratorVersionAware.class)
                    ),
                    entry(
                            AwareResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(TimeFieldGeneratorAnySource.class)
                    )
            )
    ),
    /**
     * dateTime and dateTimeWithSeconds both use the DateTime generator pair but keep separate
     * documentation paths and icons.
     */
    dateTime(
            "dateTime",
            "widget_field_dateTime/",
            PlatformIcons.dateTime,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(DateTimeFieldGeneratorVersionAware.class)
                    ),
                    entry(
                            AwareResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(DateTimeFieldGeneratorAnySource.class)
                    )
            )
    ),
    dateTimeWithSeconds(
            "dateTimeWithSeconds",
            "widget_field_dateTimeWithSeconds/",
            PlatformIcons.dateTimeWithSeconds,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(DateTimeFieldGeneratorVersionAware.class)
                    ),
                    entry(
                            AwareResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(DateTimeFieldGeneratorAnySource.class)
                    )
            )
    ),
    /**
     * Two generator classes are listed per service type, so callers of getGeneratorClz receive a
     * two-element list here and must choose among or iterate over them; the List.of order is kept
     * in the result.
     */
    number(
            "number",
            "widget_field_number/",
            PlatformIcons.number,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(
                                    NumberOrPercentOrMoneyFieldGeneratorVersionAware.class,
                                    NumberOrPercentOrMoneyFieldWithDigitsGeneratorVersionAware.class
                            )
                    ),
                    entry(
                            AwareResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(
                                    NumberOrPercentOrMoneyFieldGeneratorAnySource.class,
                                    NumberOrPercentOrMoneyFieldWithDigitsGeneratorAnySource.class
                            )
                    )
            )
    ),
    /**
     * Money only lists the WithDigits generator, so for money getGeneratorClz returns a
     * one-element list, unlike number and percent which also include the generator without digits.
     */
    money(
            "money",
            "widget_field_money/",
            PlatformIcons.money,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(NumberOrPercentOrMoneyFieldWithDigitsGeneratorVersionAware.class)
                    ),
                    entry(
                            AwareResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(NumberOrPercentOrMoneyFieldWithDigitsGeneratorAnySource.class)
                    )
            )
    ),
    /**
     * Same two-generator lists as number, in the same order, for both service types.
     */
    percent(
            "percent",
            "widget_field_percent/",
            PlatformIcons.percent,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(
                                    NumberOrPercentOrMoneyFieldGeneratorVersionAware.class,
                                    NumberOrPercentOrMoneyFieldWithDigitsGeneratorVersionAware.class
                            )
                    ),
                    entry(
                            AwareResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(
                                    NumberOrPercentOrMoneyFieldGeneratorAnySource.class,
                                    NumberOrPercentOrMoneyFieldWithDigitsGeneratorAnySource.class
                            )
                    )
            )
    ),
    /**
     * Radio fields are generated by the dictionary generators, matching the dictionary constant
     * above.
     */
    radio(
            "radio",
            "widget_field_radio/",
            PlatformIcons.radio,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(DictionaryEnumFieldGeneratorVersionAware.class)
                    ),
                    entry(
                            AwareResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(DictionaryEnumFieldGeneratorAnySource.class)
                    )
            )
    ),
    /**
     * One checkbox generator per service type.
     */
    checkbox(
            "checkbox",
            "widget_field_checkbox/",
            PlatformIcons.checkbox,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(CheckboxFieldGeneratorVersionAware.class)
                    ),
                    entry(
                            AwareResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(CheckboxFieldGeneratorAnySource.class)
                    )
            )
    ),
    /**
     * One file upload generator per service type.
     */
    fileUpload(
            "fileUpload",
            "widget_field_fileUpload/",
            PlatformIcons.fileUpload,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(FileUploadFieldGeneratorVersionAware.class)
                    ),
                    entry(
                            AwareResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(FileUploadFieldGeneratorAnySource.class)
                    )
            )
    ),
    /**
     * Shares the HiddenOrHint generators with hidden above.
     */
    hint(
            "hint",
            "widget_field_hint/",
            PlatformIcons.hint,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(HiddenOrHintFieldGeneratorVersionAware.class)
                    ),
                    entry(
                            AwareResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(HiddenOrHintFieldGeneratorAnySource.class)
                    )
            )
    ),
    /**
     * Only the version-aware service type is mapped, so getGeneratorClz(pickList,
     * ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE) falls through to the empty default list.
     */
    pickList(
            "pickList",
            "widget_field_pickList/",
            PlatformIcons.pickList,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(PickListFieldGeneratorVersionAware.class)
                    )
            )
    ),
    /**
     * The lookup key is "inline-pickList" with a hyphen, while the constant name has none, so
     * getByFieldType("inlinePickList") finds nothing and returns an empty Optional.
     */
    inlinePickList(
            "inline-pickList",
            "widget_field_inlinePickList/",
            PlatformIcons.inlinePickList,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(PickListFieldGeneratorVersionAware.class)
                    )
            )
    ),
    /**
     * Like the other pick lists, only the version-aware service type has a generator, and it is
     * the same PickList generator.
     */
    suggestionPickList(
            "suggestionPickList",
            "widget_field_suggestionPickList/",
            PlatformIcons.suggestionPickList,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(PickListFieldGeneratorVersionAware.class)
                    )
            )
    ),
    /**
     * Maps the version-aware service type to an empty ArrayList, so getGeneratorClz returns an
     * empty list here just as for an unmapped type; unlike List.of, this list is mutable and the
     * same instance is handed to every caller.
     */
    multifield(
            "multifield",
            "widget_field_multifield/",
            PlatformIcons.multifield,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            new ArrayList<>()
                    )
            )
    ),
    /**
     * Only version-aware generation is mapped; multivalueHover below reuses this same generator.
     */
    multivalue(
            "multivalue",
            "widget_field_multivalue/",
            PlatformIcons.multivalue,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(MultivalueFieldGeneratorVersionAware.class)
                    )
            )
    ),
    /**
     * Two version-aware generators are offered, the plain one first and the comma-separated one
     * second; there is no any-source entry.
     */
    multipleSelect(
            "multipleSelect",
            "widget_field_multipleSelect/",
            PlatformIcons.multipleSelect,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(
                                    MultipleSelectFieldGeneratorVersionAware.class,
                                    MultipleSelectFieldCommaSeparatedGeneratorVersionAware.class
                            )
                    )
            )
    ),
    /**
     * Shares the multivalue generator and, like it, has no any-source entry.
     */
    multivalueHover(
            "multivalueHover",
            "widget_field_multivalueHover/",
            PlatformIcons.multivalueHover,
            ofEntries(
                    entry(
                            AwareResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE,
                            List.of(MultivalueFieldGeneratorVersionAware.class)
                    )
            )
    );

    /**
     * Base for getDocumentationUrl; it ends with a slash and every relative path above has no
     * leading slash, so plain concatenation yields a single separator.
     */
    public static final String DOC_BASE_URL = "https://doc.quanolin.org/";
    /**
     * Base for getAlternativeDocumentationUrl, joined to the same relative paths as the primary
     * base.
     */
    public static final String DOC_BASE_ALT_URL = "http://localhost:8000/";
    /**
     * Lookup key compared by getByFieldType; it usually equals the constant name, but not for
     * inlinePickList.
     */
    private final String templateKeyPrefix;
    /**
     * Relative documentation path, ending in a slash, appended to either base URL; time and
     * timeWithFormat share one.
     */
    private final String documentationRelativeUrl;
    private final Icon icon;
    /**
     * Per-service-type generator classes; every constant passes an unmodifiable map from
     * Map.ofEntries, whose get and getOrDefault calls accept only non-null keys.
     */
    private final Map<AwareResponseServiceType, List<Class<? extends ResponseServiceWidgetNewFieldGenerator>>> generatorClz;

    /**
     * Enum constructor, called once per constant during class initialisation with the arguments
     * listed above.
     */
    StandardFieldType(
            @NotNull String templateKeyPrefix,
            @NotNull String documentationRelativeUrl,
            @Nullable Icon icon,
            @Nullable Map<AwareResponseServiceType, List<Class<? extends ResponseServiceWidgetNewFieldGenerator>>> generatorClz
    ) {
        // Stored as given with no copy or check, so the annotations are the only guard on these
        // values.
        this.templateKeyPrefix = templateKeyPrefix;
        this.documentationRelativeUrl = documentationRelativeUrl;
        this.icon = icon;
        this.generatorClz = generatorClz;
    }

    /**
     * Linear scan over all constants comparing the argument with each lookup key, case-sensitive;
     * for example "inline-pickList" returns inlinePickList, while an unknown or differently cased
     * string returns an empty Optional.
     */
    @NotNull
    public static Optional<StandardFieldType> getByFieldType(@NotNull String fieldType) {
        // The argument is the receiver of equals, so a null fieldType throws NullPointerException
        // on the first constant instead of returning empty.
        return Arrays
                .stream(StandardFieldType.values())
                .filter(t -> fieldType.equals(t.getJ2eeTemplateKeyPrefix()))
                .findFirst();
    }

    /**
     * Returns the generator classes for one field type and service type, or an empty list when no
     * generators exist for that pairing.
     */
    public static List<Class<? extends ResponseServiceWidgetNewFieldGenerator>> getGeneratorClz(
            @NotNull StandardFieldType entry,
            AwareResponseServiceType awareResponseServiceType
    ) {
        // Handled before the map lookup because getOrDefault on a Map.ofEntries map throws for a
        // null key; a null service type is treated as having no generators.
        if (awareResponseServiceType == null) {
            return Collections.emptyList();
        }

        // Types without an entry for the given service type, such as the pick lists and multi
        // fields for any-source, get an immutable empty list; mapped types return the stored list
        // itself, which is unmodifiable except for multifield.
        return entry.generatorClz.getOrDefault(awareResponseServiceType, Collections.emptyList());
    }

    /**
     * Joins the primary base with this constant's relative path; for example date gives the base
     * followed by "widget_field_date/".
     */
    public String getDocumentationUrl() {
        return DOC_BASE_URL + documentationRelativeUrl;
    }

    /**
     * Same join as getDocumentationUrl but with the alternative base, so both URLs always share
     * the relative part.
     */
    public String getAlternativeDocumentationUrl() {
        return DOC_BASE_ALT_URL + documentationRelativeUrl;
    }

    /**
     * Returns the key that getByFieldType matches against, so the value returned here for a
     * constant always resolves back to that constant.
     */
    public String getJ2eeTemplateKeyPrefix() {
        return templateKeyPrefix;
    }

    /**
     * May return null per the constructor annotation, so callers should handle a missing icon,
     * although every constant here passes an icon from PlatformIcons.
     */
    public Icon getIcon() {
        return icon;
    }

}
