/*
 * Describes every standard widget field type a widget can declare, each with a type key, a
 * documentation path, an icon and the generator classes that can produce a new field of that type.
 * getByFieldType turns a type string read from a widget into a constant by matching it against
 * each constant's key. The documentation getters join the shared base constants with the
 * constant's relative path. The enum holds no mutable state of its own, so lookups can run from
 * any caller.
 */
package org.quanolin.intellij.community.wigdet.fields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;

import org.quanolin.intellij.community.icons.PlatformIcons;
import org.quanolin.intellij.community.wigdet.fields.field.generator.AbstractVersionAwareWidgetNewFieldGenerator;
import org.quanolin.intellij.community.wigdet.fields.field.generator.CheckboxFieldGenerator;
import org.quanolin.intellij.community.wigdet.fields.field.generator.DateFieldGenerator;
import org.quanolin.intellij.community.wigdet.fields.field.generator.DateTimeFieldGenerator;
import org.quanolin.intellij.community.wigdet.fields.field.generator.DictionaryEnumFieldGenerator;
import org.quanolin.intellij.community.wigdet.fields.field.generator.FileUploadFieldGenerator;
import org.quanolin.intellij.community.wigdet.fields.field.generator.HiddenOrHintFieldGenerator;
import org.quanolin.intellij.community.wigdet.fields.field.generator.InputFieldGenerator;
import org.quanolin.intellij.community.wigdet.fields.field.generator.MultipleSelectFieldCommaSeparatedGenerator;
import org.quanolin.intellij.community.wigdet.fields.field.generator.MultipleSelectFieldGenerator;
import org.quanolin.intellij.community.wigdet.fields.field.generator.MultivalueFieldGenerator;
import org.quanolin.intellij.community.wigdet.fields.field.generator.NumberOrPercentOrMoneyFieldGenerator;
import org.quanolin.intellij.community.wigdet.fields.field.generator.NumberOrPercentOrMoneyFieldWithDigitsGenerator;
import org.quanolin.intellij.community.wigdet.fields.field.generator.PickListFieldGenerator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every type key below is distinct, so getByFieldType finds at most one match and the order of the
 * constants does not change its result.
 */
public enum StandardFieldType {
	/**
	 * Arguments are, in order: the type key matched by getByFieldType, the documentation path
	 * relative to the base URLs, the icon, and the generator classes.
	 */
	input("input", "widget_field_input/", PlatformIcons.input,
			List.of(InputFieldGenerator.class)),
	dictionary("dictionary", "widget_field_dictionary/", PlatformIcons.dictionary,
			List.of(DictionaryEnumFieldGenerator.class)),
	hidden("hidden", "widget_field_hidden/", PlatformIcons.hidden,
			List.of(HiddenOrHintFieldGenerator.class)),
	text("text", "widget_field_text/", PlatformIcons.text,
			List.of(InputFieldGenerator.class)),
	date("date", "widget_field_date/", PlatformIcons.date,
			List.of(DateFieldGenerator.class)),
	dateTime("dateTime", "widget_field_dateTime/", PlatformIcons.dateTime,
			List.of(DateTimeFieldGenerator.class)),
	dateTimeWithSeconds("dateTimeWithSeconds", "widget_field_dateTimeWithSeconds/", PlatformIcons.dateTimeWithSeconds,
			List.of(DateTimeFieldGenerator.class)),
	/**
	 * number and percent offer two generators, in list order, while money offers only the
	 * with-digits one.
	 */
	number("number", "widget_field_number/", PlatformIcons.number,
			List.of(NumberOrPercentOrMoneyFieldGenerator.class,
					NumberOrPercentOrMoneyFieldWithDigitsGenerator.class)),
	money("money", "widget_field_money/", PlatformIcons.money,
			List.of(NumberOrPercentOrMoneyFieldWithDigitsGenerator.class)),
	percent("percent", "widget_field_percent/", PlatformIcons.percent,
			List.of(NumberOrPercentOrMoneyFieldGenerator.class,
					NumberOrPercentOrMoneyFieldWithDigitsGenerator.class)),
	radio("radio", "widget_field_radio/", PlatformIcons.radio,
			List.of(DictionaryEnumFieldGenerator.class)),
	checkbox("checkbox", "widget_field_checkbox/", PlatformIcons.checkbox,
			List.of(CheckboxFieldGenerator.class)),
	fileUpload("fileUpload", "widget_field_fileUpload/", PlatformIcons.fileUpload,
			List.of(FileUploadFieldGenerator.class)),
	pickList("pickList", "widget_field_pickList/", PlatformIcons.pickList,
			List.of(PickListFieldGenerator.class)),
	/**
	 * The key differs from the constant name, so getByFieldType("inline-pickList") returns
	 * inlinePickList while getByFieldType("inlinePickList") returns an empty Optional.
	 */
	inlinePickList("inline-pickList", "widget_field_inlinePickList/", PlatformIcons.inlinePickList,
			List.of(PickListFieldGenerator.class)),
	/**
	 * An empty list, not null, so callers of getGeneratorClz get a list with zero generators for
	 * this type.
	 */
	multifield("multifield", "widget_field_multifield/", PlatformIcons.multifield,
			new ArrayList<>()),
	multivalue("multivalue", "widget_field_multivalue/", PlatformIcons.multivalue,
			List.of(MultivalueFieldGenerator.class)),
	multipleSelect("multipleSelect", "widget_field_multipleSelect/", PlatformIcons.multipleSelect,
			List.of(MultipleSelectFieldGenerator.class,
					MultipleSelectFieldCommaSeparatedGenerator.class
			)),
	hint("hint", "widget_field_hint/", PlatformIcons.hint,
			List.of(HiddenOrHintFieldGenerator.class)),
	multivalueHover("multivalueHover", "widget_field_multivalueHover/", PlatformIcons.multivalueHover,
			List.of(MultivalueFieldGenerator.class));

	/**
	 * Shared prefix for getDocumentationUrl; every constant's relative path is appended to it.
	 */
	public static final String DOC_BASE_URL = "https://doc.quanolin.org/";
	/**
	 * Prefix for getAlternativeDocumentationUrl, combined with the same relative paths as the main
	 * base.
	 */
	public static final String DOC_BASE_ALT_URL = "http://localhost:8000/";

	private final String templateKeyPrefix;
	private final String documentationRelativeUrl;
	private final Icon icon;
	/**
	 * Candidate generator classes for this type; every shown constant passes a non-null list, even
	 * though the constructor allows null.
	 */
	private final List<Class<? extends AbstractVersionAwareWidgetNewFieldGenerator>> generatorClz;

	StandardFieldType(@NotNull String templateKeyPrefix,
			@NotNull String documentationRelativeUrl,
			@Nullable Icon icon,
			@Nullable List<Class<? extends AbstractVersionAwareWidgetNewFieldGenerator>> generatorClz) {
		this.templateKeyPrefix = templateKeyPrefix;
		this.documentationRelativeUrl = documentationRelativeUrl;
		this.icon = icon;
		this.generatorClz = generatorClz;
	}

	/**
	 * Compares the argument with each constant's type key in declaration order and returns the
	 * first match, or an empty Optional when nothing matches; the argument must not be null
	 * because equals is called on it.
	 */
	@NotNull
	public static Optional<StandardFieldType> getByFieldType(@NotNull String fieldType) {
		return Arrays.stream(values())
				.filter(t -> fieldType.equals(t.getJ2eeTemplateKeyPrefix()))
				.findFirst();
	}

	/**
	 * Returns the entry's own list, not a copy, so callers share it with the enum constant.
	 */
	public static List<Class<? extends AbstractVersionAwareWidgetNewFieldGenerator>> getGeneratorClz(
			@NotNull StandardFieldType entry) {
		return entry.generatorClz;
	}

	/**
	 * Plain concatenation: for date the result is DOC_BASE_URL followed by widget_field_date/.
	 */
	public String getDocumentationUrl() {
		return DOC_BASE_URL + documentationRelativeUrl;
	}

	public String getAlternativeDocumentationUrl() {
		return DOC_BASE_ALT_URL + documentationRelativeUrl;
	}

	/**
	 * Returns the type key that getByFieldType compares against.
	 */
	public String getJ2eeTemplateKeyPrefix() {
		return templateKeyPrefix;
	}

	public Icon getIcon() {
		return icon;
	}

}
