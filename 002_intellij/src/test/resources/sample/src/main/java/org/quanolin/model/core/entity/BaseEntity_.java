package org.quanolin.model.core.entity;

/**
 * Static metamodel of BaseEntity.
 */
public abstract class BaseEntity_ {

	public static final String id = "id";
}
