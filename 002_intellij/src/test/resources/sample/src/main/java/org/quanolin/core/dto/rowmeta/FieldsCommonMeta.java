/*
 * Meta settings shared by row-dependent and row-independent field meta. Each setter takes any
 * number of fields of the DTO or its supertypes, such as DataResponseDTO_.id.
 */
package org.quanolin.core.dto.rowmeta;

import org.quanolin.api.data.dto.DataResponseDTO;
import org.quanolin.constgen.DtoField;

public abstract class FieldsCommonMeta<T extends DataResponseDTO> {

	@SafeVarargs
	public final void setEnabled(DtoField<? super T, ?>... fields) {
	}

	@SafeVarargs
	public final void setRequired(DtoField<? super T, ?>... fields) {
	}

	@SafeVarargs
	public final void setHidden(DtoField<? super T, ?>... fields) {
	}
}
