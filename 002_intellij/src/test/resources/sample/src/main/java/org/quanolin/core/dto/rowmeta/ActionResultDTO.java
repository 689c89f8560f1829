/*
 * Result of an update or a custom action: the record to return and an optional PostAction.
 * setAction returns this, so calls can be chained.
 */
package org.quanolin.core.dto.rowmeta;

import org.quanolin.api.data.dto.DataResponseDTO;

public class ActionResultDTO<T extends DataResponseDTO> {

	private T record;

	private PostAction action;

	public ActionResultDTO() {
	}

	public ActionResultDTO(T record) {
		this.record = record;
	}

	public T getRecord() { return record; }

	public ActionResultDTO<T> setAction(PostAction action) {
		this.action = action;
		return this;
	}
}
