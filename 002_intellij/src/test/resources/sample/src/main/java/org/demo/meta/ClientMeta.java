/*
 * Builds field metadata for ClientDTO: per row it makes fullName required and all six of its own
 * fields editable, and independently of rows it allows filtering and sorting on fullName and
 * managerName only.
 */
package org.demo.meta;

import org.demo.dto.ClientDTO;
import org.demo.dto.ClientDTO_;
import org.quanolin.core.crudma.bc.BusinessComponent;
import org.quanolin.core.dto.rowmeta.FieldsMeta;
import org.quanolin.core.dto.rowmeta.RowDependentFieldsMeta;
import org.quanolin.core.service.rowmeta.FieldMetaBuilder;
import org.springframework.stereotype.Service;

@Service
public class ClientMeta extends FieldMetaBuilder<ClientDTO> {

	@Override
	public void buildRowDependentMeta(RowDependentFieldsMeta<ClientDTO> fields, BusinessComponent bc, Long id, Long parentId) {
		fields.setRequired(ClientDTO_.fullName);
		fields.setEnabled(ClientDTO_.fullName, ClientDTO_.email, ClientDTO_.creditLimit, ClientDTO_.vip, ClientDTO_.managerId, ClientDTO_.managerName);
	}

	@Override
	public void buildIndependentMeta(FieldsMeta<ClientDTO> fields, BusinessComponent bc, Long parentId) {
		// Only these two fields get filter and sort, though all six fields carry search
		// parameters.
		fields.enableFilter(ClientDTO_.fullName, ClientDTO_.managerName);
		fields.enableSort(ClientDTO_.fullName, ClientDTO_.managerName);
	}
}
