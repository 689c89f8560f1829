/*
 * Holds the plugin's shared SVG icons as constants, each loaded once through the load helper when
 * the class is first used. Constants are grouped by resource folder: general toolbar and
 * navigation icons, a documentation icon, and one icon per form field kind.
 */
package org.quanolin.intellij.community.icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * All fields are initialized in declaration order during class initialization, so a resource path
 * that cannot be found surfaces when any icon here is first accessed, not when the individual icon
 * is drawn.
 */
public class PlatformIcons {
	public static final Icon platformTools = load("icons/common/platformTools.svg");
	public static final Icon plus = load("icons/common/plus.svg");
	public static final Icon sortDown = load("icons/common/sortDown.svg");
	public static final Icon sortDownWithStep = load("icons/common/sortDownWithStep.svg");
	public static final Icon webNavigation = load("icons/common/webNavigation.svg");

	public static final Icon question = load("icons/documentation/question.svg");

	public static final Icon hidden = load("icons/field/hidden.svg");
	public static final Icon input = load("icons/field/input.svg");
	public static final Icon dictionary = load("icons/field/dictionary.svg");
	public static final Icon text = load("icons/field/text.svg");
	public static final Icon date = load("icons/field/date.svg");
	public static final Icon dateTime = load("icons/field/dateTime.svg");
	public static final Icon time = load("icons/field/time.svg");
	public static final Icon dateTimeWithSeconds = load("icons/field/dateTimeWithSeconds.svg");
	public static final Icon number = load("icons/field/number.svg");
	public static final Icon money = load("icons/field/money.svg");
	public static final Icon percent = load("icons/field/percent.svg");
	public static final Icon radio = load("icons/field/radio.svg");
	public static final Icon checkbox = load("icons/field/checkbox.svg");
	public static final Icon fileUpload = load("icons/field/fileUpload.svg");
	public static final Icon pickList = load("icons/field/pickList.svg");
	public static final Icon inlinePickList = load("icons/field/inlinePickList.svg");
	public static final Icon suggestionPickList = load("icons/field/suggestionPickList.svg");
	public static final Icon multifield = load("icons/field/multifield.svg");
	public static final Icon multivalue = load("icons/field/multivalue.svg");
	public static final Icon multipleSelect = load("icons/field/multipleSelect.svg");
	public static final Icon hint = load("icons/field/hint.svg");
	public static final Icon multivalueHover = load("icons/field/multivalueHover.svg");

	/**
	 * Resolves the given resource path through PlatformIcons.class, so paths are looked up among
	 * this plugin's resources. It is public so other code can load additional icons the same way
	 * instead of adding a constant.
	 */
	@NotNull
	public static Icon load(@NotNull String path) {
		return IconLoader.getIcon(path, PlatformIcons.class);
	}
}
