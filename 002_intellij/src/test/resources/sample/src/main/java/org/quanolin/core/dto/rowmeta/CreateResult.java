/*
 * Wraps the DTO of a newly created record, fixed at construction.
 */
package org.quanolin.core.dto.rowmeta;

import org.quanolin.api.data.dto.DataResponseDTO;

public class CreateResult<T extends DataResponseDTO> {

	private final T record;

	public CreateResult(T record) {
		this.record = record;
	}

	public T getRecord() { return record; }
}
