package org.quanolin.intellij.community.wigdet.options.actionGroups.action;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * The standard actions of the platform. Each constant is named like its constant in the platform
 * enum "<root>.core.dto.rowmeta.ActionType", because ActionKeyReferenceProvider links a key to
 * that constant by name.
 */
public enum StandardActionType {
	CREATE("create", "create", "create"),
	CANCEL_CREATE("cancel-create", "cancelCreate", "cancelCreate"),
	SAVE("save", "save", "save"),
	COPY("copy", "copy", "copy"),
	ASSOCIATE("associate", "associate", "associate"),
	DELETE("delete", "delete", "delete");

	/**
	 * The exact JSON spelling of the action key, e.g. "cancel-create".
	 */
	public final String key;

	/**
	 * The actions builder method that takes a lambda, e.g. ".cancelCreate(ccr -> ccr.text(...))".
	 */
	public final String lambdaStyleMethodName;

	/**
	 * The actions builder method without arguments that starts an old style chain, e.g.
	 * ".cancelCreate().text(...).add()".
	 */
	public final String oldStyleMethodName;

	StandardActionType(String key, String lambdaStyleMethodName, String oldStyleMethodName) {
		this.key = key;
		this.lambdaStyleMethodName = lambdaStyleMethodName;
		this.oldStyleMethodName = oldStyleMethodName;
	}

	/**
	 * Returns the constant whose key equals the given text exactly, or null.
	 */
	@Nullable
	public static StandardActionType fromKey(@Nullable String key) {
		return Arrays.stream(values())
				.filter(e -> Objects.equals(e.key, key))
				.findFirst()
				.orElse(null);
	}

	public static boolean isStandardActionKey(@Nullable String key) {
		return fromKey(key) != null;
	}
}
