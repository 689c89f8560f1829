package org.quanolin.core.dto.rowmeta;

/**
 * Standard actions. The first argument is the key used in widget files.
 */
public enum ActionType {
	CREATE("create", "Create"),
	CANCEL_CREATE("cancel-create", "Cancel"),
	SAVE("save", "Save"),
	COPY("copy", "Copy"),
	ASSOCIATE("associate", "Add"),
	DELETE("delete", "Delete");

	private final String type;

	private final String text;

	ActionType(String type, String text) {
		this.type = type;
		this.text = text;
	}

	public String getType() { return type; }

	public String getText() { return text; }
}
