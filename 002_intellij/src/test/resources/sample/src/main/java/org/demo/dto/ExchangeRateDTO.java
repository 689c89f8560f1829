/*
 * Copies an ExchangeRate record from the external rates service into response fields; unlike the
 * entity-backed DTOs, no field carries a search parameter.
 */
package org.demo.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import org.demo.external.ExchangeRate;
import org.quanolin.api.data.dto.DataResponseDTO;

public class ExchangeRateDTO extends DataResponseDTO {

	private String currency;

	private BigDecimal rate;

	private LocalDate rateDate;

	private LocalTime rateTime;

	public ExchangeRateDTO() {
	}

	public ExchangeRateDTO(ExchangeRate rate) {
		// The row id is the rate's code string taken as is, not a converted numeric entity id.
		this.id = rate.getCode();
		this.currency = rate.getCurrency();
		this.rate = rate.getRate();
		this.rateDate = rate.getDate();
		this.rateTime = rate.getTime();
	}

	public String getCurrency() { return currency; }

	public void setCurrency(String currency) { this.currency = currency; }

	public BigDecimal getRate() { return rate; }

	public void setRate(BigDecimal rate) { this.rate = rate; }

	public LocalDate getRateDate() { return rateDate; }

	public void setRateDate(LocalDate rateDate) { this.rateDate = rateDate; }

	public LocalTime getRateTime() { return rateTime; }

	public void setRateTime(LocalTime rateTime) { this.rateTime = rateTime; }
}
