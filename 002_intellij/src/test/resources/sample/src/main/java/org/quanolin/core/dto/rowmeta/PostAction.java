package org.quanolin.core.dto.rowmeta;

import org.quanolin.api.data.dto.DataResponseDTO;
import org.quanolin.constgen.DtoField;
import org.quanolin.core.crudma.bc.EnumBcIdentifier;
import org.quanolin.core.dto.MessageType;
import org.quanolin.meta.ui.field.WidgetName;
import org.quanolin.meta.ui.field.WidgetTypeFamily;

/**
 * What the UI does after an action.
 */
public class PostAction {

	private final String type;

	private PostAction(String type) {
		this.type = type;
	}

	public static PostAction refreshBc(EnumBcIdentifier bc) {
		return new PostAction("refreshBC");
	}

	public static PostAction showMessage(MessageType messageType, String text) {
		return new PostAction("showMessage");
	}

	public static PostAction drillDown(String url) {
		return new PostAction("drillDown");
	}

	/**
	 * Opens the url and waits until the given field of the given bc has the value. The field must
	 * belong to the DTO of that bc's service.
	 */
	public static <T extends DataResponseDTO> PostAction drillDownAndWaitUntil(String url, EnumBcIdentifier bcWait,
			DtoField<T, ?> field, Object value) {
		return new PostAction("drillDownAndWaitUntil");
	}

	public static PostAction refreshWidget(@WidgetName String widgetName) {
		return new PostAction("refreshWidget");
	}

	public static PostAction openPopup(@WidgetName(typeFamily = WidgetTypeFamily.FORM_POPUP) String widgetName) {
		return new PostAction("showPopup");
	}
}
