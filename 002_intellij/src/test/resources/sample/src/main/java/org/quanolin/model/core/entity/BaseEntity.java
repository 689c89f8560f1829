package org.quanolin.model.core.entity;

import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

/**
 * Root of all entities. Its "@Id id" field also tells which persistence package the project uses.
 */
@MappedSuperclass
public abstract class BaseEntity {

	@Id
	private Long id;

	public Long getId() { return id; }

	public void setId(Long id) { this.id = id; }
}
