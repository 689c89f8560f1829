/*
 * Carries the name, id and parent id of the requested business component as strings.
 */
package org.quanolin.core.crudma.bc;

/**
 * The business component of the current request.
 */
public class BusinessComponent {

	private String name;

	private String id;

	private String parentId;

	public String getName() { return name; }

	public String getId() { return id; }

	public Long getIdAsLong() { return id == null ? null : Long.valueOf(id); }

	public String getParentId() { return parentId; }

	/**
	 * Null stays null and "12" gives 12L; non-numeric text throws NumberFormatException.
	 */
	public Long getParentIdAsLong() { return parentId == null ? null : Long.valueOf(parentId); }
}
