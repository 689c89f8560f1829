/*
 * Registers a Spring meta builder for ClientArchiveDTO whose two hooks set nothing, so neither the
 * per-row pass nor the row-independent pass enables, requires, filters or sorts any field.
 */
package org.demo.mistake;

import org.quanolin.core.crudma.bc.BusinessComponent;
import org.quanolin.core.dto.rowmeta.FieldsMeta;
import org.quanolin.core.dto.rowmeta.RowDependentFieldsMeta;
import org.quanolin.core.service.rowmeta.FieldMetaBuilder;
import org.springframework.stereotype.Service;

/**
 * Meta builder of ClientArchiveDTO; ClientArchiveService lacks the "meta" field that names it.
 */
@Service
public class ClientArchiveMeta extends FieldMetaBuilder<ClientArchiveDTO> {

	@Override
	public void buildRowDependentMeta(RowDependentFieldsMeta<ClientArchiveDTO> fields, BusinessComponent bc, Long id, Long parentId) {
	}

	@Override
	public void buildIndependentMeta(FieldsMeta<ClientArchiveDTO> fields, BusinessComponent bc, Long parentId) {
	}
}
