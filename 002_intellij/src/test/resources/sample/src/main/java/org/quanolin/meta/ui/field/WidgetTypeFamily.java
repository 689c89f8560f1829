package org.quanolin.meta.ui.field;

/**
 * Families of widget types. A widget type belongs to a family when it ends with the family's suffix.
 */
public enum WidgetTypeFamily {
	ANY(""),
	FORM("Form"),
	LIST("List"),
	FORM_POPUP("FormPopup"),
	POPUP("Popup");

	private final String suffix;

	WidgetTypeFamily(String suffix) {
		this.suffix = suffix;
	}

	public String getSuffix() { return suffix; }
}
