/*
 * Builds ContractDTO field metadata: per row number, amount and signedAt are enabled while
 * clientName is not, and independently of rows only number and signedAt can be filtered and
 * sorted.
 */
package org.demo.meta;

import org.demo.dto.ContractDTO;
import org.demo.dto.ContractDTO_;
import org.quanolin.core.crudma.bc.BusinessComponent;
import org.quanolin.core.dto.rowmeta.FieldsMeta;
import org.quanolin.core.dto.rowmeta.RowDependentFieldsMeta;
import org.quanolin.core.service.rowmeta.FieldMetaBuilder;
import org.springframework.stereotype.Service;

@Service
public class ContractMeta extends FieldMetaBuilder<ContractDTO> {

	@Override
	public void buildRowDependentMeta(RowDependentFieldsMeta<ContractDTO> fields, BusinessComponent bc, Long id, Long parentId) {
		fields.setEnabled(ContractDTO_.number, ContractDTO_.amount, ContractDTO_.signedAt);
	}

	@Override
	public void buildIndependentMeta(FieldsMeta<ContractDTO> fields, BusinessComponent bc, Long parentId) {
		fields.enableFilter(ContractDTO_.number, ContractDTO_.signedAt);
		fields.enableSort(ContractDTO_.number, ContractDTO_.signedAt);
	}
}
