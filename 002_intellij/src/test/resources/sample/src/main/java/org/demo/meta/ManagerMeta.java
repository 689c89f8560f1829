/*
 * Builds ManagerDTO field metadata: per row name and phone are both enabled, and independently of
 * rows only name can be filtered and sorted.
 */
package org.demo.meta;

import org.demo.dto.ManagerDTO;
import org.demo.dto.ManagerDTO_;
import org.quanolin.core.crudma.bc.BusinessComponent;
import org.quanolin.core.dto.rowmeta.FieldsMeta;
import org.quanolin.core.dto.rowmeta.RowDependentFieldsMeta;
import org.quanolin.core.service.rowmeta.FieldMetaBuilder;
import org.springframework.stereotype.Service;

@Service
public class ManagerMeta extends FieldMetaBuilder<ManagerDTO> {

	@Override
	public void buildRowDependentMeta(RowDependentFieldsMeta<ManagerDTO> fields, BusinessComponent bc, Long id, Long parentId) {
		fields.setEnabled(ManagerDTO_.name, ManagerDTO_.phone);
	}

	@Override
	public void buildIndependentMeta(FieldsMeta<ManagerDTO> fields, BusinessComponent bc, Long parentId) {
		// Phone stays editable but gets neither filter nor sort.
		fields.enableFilter(ManagerDTO_.name);
		fields.enableSort(ManagerDTO_.name);
	}
}
