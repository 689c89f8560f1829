/*
 * Keeps exchange rates in an in-memory list and serves them to the exchangeRate any-source
 * service, matching a record whose code equals the request's bc id.
 */
package org.demo.service;

import java.util.ArrayList;
import java.util.List;
import org.demo.external.ExchangeRate;
import org.quanolin.core.crudma.bc.BusinessComponent;
import org.quanolin.core.dao.AnySourceBaseDAO;
import org.springframework.stereotype.Service;

/**
 * Reads the rates of the external rates service.
 */
@Service
public class ExchangeRateDao implements AnySourceBaseDAO<ExchangeRate> {

	/**
	 * Starts empty; create appends to it and delete removes from it.
	 */
	private final List<ExchangeRate> rates = new ArrayList<>();

	@Override
	public ExchangeRate getByIdIgnoringFirstLevelCache(BusinessComponent bc) {
		// Gives the first rate whose code equals the bc id, or null when none matches.
		return rates.stream().filter(r -> r.getCode().equals(bc.getId())).findFirst().orElse(null);
	}

	@Override
	public List<ExchangeRate> getList(BusinessComponent bc) {
		return rates;
	}

	@Override
	public ExchangeRate update(BusinessComponent bc, ExchangeRate entity) {
		return entity;
	}

	@Override
	public ExchangeRate create(BusinessComponent bc, ExchangeRate entity) {
		rates.add(entity);
		return entity;
	}

	@Override
	public void delete(BusinessComponent bc) {
		// Removes every rate with that code, so duplicates created under one code all go at once.
		rates.removeIf(r -> r.getCode().equals(bc.getId()));
	}
}
