package org.demo.service;

import org.demo.dto.ExchangeRateDTO;
import org.demo.external.ExchangeRate;
import org.demo.meta.ExchangeRateMeta;
import org.quanolin.core.crudma.bc.BusinessComponent;
import org.quanolin.core.crudma.impl.AnySourceVersionAwareResponseService;
import org.quanolin.core.dto.rowmeta.ActionResultDTO;
import org.quanolin.core.dto.rowmeta.CreateResult;

/**
 * Any-source service in the old form whose constructor also calls a method of its own: no candidate
 * for @RequiredArgsConstructor, as the call would go with the constructor.
 */
public class RateCacheService extends AnySourceVersionAwareResponseService<ExchangeRateDTO, ExchangeRate> {

	private boolean warm;

	public RateCacheService() {
		super(ExchangeRateDTO.class, ExchangeRate.class, ExchangeRateMeta.class, ExchangeRateDao.class);
		warmUp();
	}

	private void warmUp() {
		warm = true;
	}

	@Override
	protected CreateResult<ExchangeRateDTO> doCreateEntity(ExchangeRate entity, BusinessComponent bc) {
		return new CreateResult<>(new ExchangeRateDTO(entity));
	}

	@Override
	protected ActionResultDTO<ExchangeRateDTO> doUpdateEntity(ExchangeRate entity, ExchangeRateDTO data, BusinessComponent bc) {
		return new ActionResultDTO<>(new ExchangeRateDTO(entity));
	}
}
