package org.demo.dto;

import org.demo.external.ExchangeRate;
import org.quanolin.api.data.dto.DataResponseDTO;
import org.quanolin.core.util.filter.SearchParameter;

/**
 * The first constructor takes ExchangeRate, a record that is no entity: no EQL goes into its
 * {@code @SearchParameter} names.
 */
public class RateFilterDTO extends DataResponseDTO {

	@SearchParameter(name = "currency")
	private String currency;

	public RateFilterDTO(ExchangeRate rate) {
		this.currency = rate.getCurrency();
	}

	public String getCurrency() { return currency; }
}
