package org.demo.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import org.demo.external.ExchangeRate;
import org.quanolin.api.data.dto.DataResponseDTO;

public class ExchangeRateDTO extends DataResponseDTO {

	private String currency;

	private BigDecimal rate;

	private LocalDate rateDate;

	public ExchangeRateDTO() {
	}

	public ExchangeRateDTO(ExchangeRate rate) {
		this.id = rate.getCode();
		this.currency = rate.getCurrency();
		this.rate = rate.getRate();
		this.rateDate = rate.getDate();
	}

	public String getCurrency() { return currency; }

	public void setCurrency(String currency) { this.currency = currency; }

	public BigDecimal getRate() { return rate; }

	public void setRate(BigDecimal rate) { this.rate = rate; }

	public LocalDate getRateDate() { return rateDate; }

	public void setRateDate(LocalDate rateDate) { this.rateDate = rateDate; }
}
