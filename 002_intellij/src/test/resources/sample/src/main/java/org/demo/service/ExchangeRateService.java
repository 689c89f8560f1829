/*
 * Handles the "exchangeRate" business component over ExchangeRate records kept by ExchangeRateDao
 * rather than over entities. The Lombok getters for meta and dao override the base getters, so
 * getMeta() and getDao() return these classes while the base fields stay null. Updates change only
 * the rate, and only when it is marked changed. Each response rebuilds an ExchangeRateDTO from the
 * record.
 */
package org.demo.service;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.demo.dto.ExchangeRateDTO;
import org.demo.dto.ExchangeRateDTO_;
import org.demo.external.ExchangeRate;
import org.demo.meta.ExchangeRateMeta;
import org.quanolin.core.crudma.bc.BusinessComponent;
import org.quanolin.core.crudma.impl.AnySourceVersionAwareResponseService;
import org.quanolin.core.dto.rowmeta.ActionResultDTO;
import org.quanolin.core.dto.rowmeta.CreateResult;
import org.quanolin.core.service.action.Actions;
import org.springframework.stereotype.Service;

/**
 * Any-source service of bc "exchangeRate", new form (meta and dao fields).
 */
@Service
@RequiredArgsConstructor
@SuppressWarnings({"java:S1170", "java:S2387"})
public class ExchangeRateService extends AnySourceVersionAwareResponseService<ExchangeRateDTO, ExchangeRate> {

	@Getter(onMethod_ = @Override)
	private final Class<ExchangeRateMeta> meta = ExchangeRateMeta.class;

	// Holds the DAO class, not an instance.
	@Getter(onMethod_ = @Override)
	private final Class<ExchangeRateDao> dao = ExchangeRateDao.class;

	@Override
	protected CreateResult<ExchangeRateDTO> doCreateEntity(ExchangeRate entity, BusinessComponent bc) {
		// No DAO call is made here; the DTO is built straight from the record it is given.
		return new CreateResult<>(new ExchangeRateDTO(entity));
	}

	@Override
	protected ActionResultDTO<ExchangeRateDTO> doUpdateEntity(ExchangeRate entity, ExchangeRateDTO data, BusinessComponent bc) {
		if (data.isFieldChanged(ExchangeRateDTO_.rate)) {
			entity.setRate(data.getRate());
		}
		return new ActionResultDTO<>(new ExchangeRateDTO(entity));
	}

	@Override
	public Actions<ExchangeRateDTO> getActions() {
		// The actions list holds a single save action.
		return Actions.<ExchangeRateDTO>builder()
				.save(sv -> sv.text("Save"))
				.build();
	}
}
