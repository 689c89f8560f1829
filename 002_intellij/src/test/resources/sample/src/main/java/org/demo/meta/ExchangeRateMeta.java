/*
 * Builds ExchangeRateDTO field metadata on AnySourceFieldMetaBuilder rather than FieldMetaBuilder:
 * per row only rate is enabled, and independently of rows only currency can be filtered and
 * sorted.
 */
package org.demo.meta;

import org.demo.dto.ExchangeRateDTO;
import org.demo.dto.ExchangeRateDTO_;
import org.quanolin.core.crudma.bc.BusinessComponent;
import org.quanolin.core.dto.rowmeta.FieldsMeta;
import org.quanolin.core.dto.rowmeta.RowDependentFieldsMeta;
import org.quanolin.core.service.rowmeta.AnySourceFieldMetaBuilder;
import org.springframework.stereotype.Service;

@Service
public class ExchangeRateMeta extends AnySourceFieldMetaBuilder<ExchangeRateDTO> {

	@Override
	public void buildRowDependentMeta(RowDependentFieldsMeta<ExchangeRateDTO> fields, BusinessComponent bc, Long id, Long parentId) {
		fields.setEnabled(ExchangeRateDTO_.rate);
	}

	@Override
	public void buildIndependentMeta(FieldsMeta<ExchangeRateDTO> fields, BusinessComponent bc, Long parentId) {
		fields.enableFilter(ExchangeRateDTO_.currency);
		fields.enableSort(ExchangeRateDTO_.currency);
	}
}
