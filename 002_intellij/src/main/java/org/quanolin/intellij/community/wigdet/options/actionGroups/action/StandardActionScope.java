package org.quanolin.intellij.community.wigdet.options.actionGroups.action;

/**
 * Scopes of the platform class "<root>.core.service.action.ActionScope" that the action generators
 * treat in their own way. The key is the name of the ActionScope field.
 */
public enum StandardActionScope {
	/**
	 * An action over several records; it gets the mass invoker.
	 */
	MASS("MASS");

	public final String key;

	StandardActionScope(String key) {
		this.key = key;
	}
}
