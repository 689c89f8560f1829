/*
 * Base of meta builders for entity-backed services, whose class getMeta() of ResponseService
 * returns; subclasses fill field meta per row and for the whole bc.
 */
package org.quanolin.core.service.rowmeta;

import org.quanolin.api.data.dto.DataResponseDTO;
import org.quanolin.core.crudma.bc.BusinessComponent;
import org.quanolin.core.dto.rowmeta.FieldsMeta;
import org.quanolin.core.dto.rowmeta.RowDependentFieldsMeta;

/**
 * Builds the field meta (enabled, required, filters, ...) of a DTO.
 */
public abstract class FieldMetaBuilder<T extends DataResponseDTO> {

	/**
	 * Receives the row's id and its parent's id as Longs along with the bc.
	 */
	public abstract void buildRowDependentMeta(RowDependentFieldsMeta<T> fields, BusinessComponent bc, Long id, Long parentId);

	/**
	 * Takes no row id, since this meta holds for every row of the bc.
	 */
	public abstract void buildIndependentMeta(FieldsMeta<T> fields, BusinessComponent bc, Long parentId);
}
