package org.quanolin.core.dto.rowmeta;

import org.quanolin.api.data.dto.DataResponseDTO;
import org.quanolin.constgen.DtoField;

/**
 * Meta that does not depend on the row: filters, sorting.
 */
public class FieldsMeta<T extends DataResponseDTO> extends FieldsCommonMeta<T> {

	@SafeVarargs
	public final void enableFilter(DtoField<? super T, ?>... fields) {
	}

	@SafeVarargs
	public final void enableSort(DtoField<? super T, ?>... fields) {
	}
}
