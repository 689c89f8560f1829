package org.quanolin.core.dto.rowmeta;

/**
 * What the UI asks before an action.
 */
public class PreAction {

	private final String type;

	private PreAction(String type) {
		this.type = type;
	}

	public static PreAction confirm(String message) {
		return new PreAction("confirm");
	}

	/**
	 * Asks for confirmation in a custom widget, which must be a *FormPopup widget.
	 */
	public static PreAction confirmWithCustomWidget(String message, String widgetName) {
		return new PreAction("confirm");
	}
}
