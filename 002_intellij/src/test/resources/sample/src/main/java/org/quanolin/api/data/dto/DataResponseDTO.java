/*
 * Holds the id, the error messages and the names of the changed fields that every
 * business-component DTO shares.
 */
package org.quanolin.api.data.dto;

import java.util.HashSet;
import java.util.Set;
import com.fasterxml.jackson.annotation.JsonIgnore;
import org.quanolin.constgen.DtoField;

/**
 * Base of every DTO a business component returns.
 */
public abstract class DataResponseDTO {

	protected String id;

	protected Set<String> errors = new HashSet<>();

	@JsonIgnore
	private final Set<String> changedFields = new HashSet<>();

	public String getId() { return id; }

	public void setId(String id) { this.id = id; }

	public boolean isFieldChanged(DtoField<?, ?> field) {
		return changedFields.contains(field.getName());
	}
}
