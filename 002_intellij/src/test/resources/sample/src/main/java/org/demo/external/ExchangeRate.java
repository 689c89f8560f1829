/*
 * Serializable plain record with code, currency, rate, date and time that carries no persistence
 * annotations; ExchangeRateDTO copies each of its fields.
 */
package org.demo.external;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;

/**
 * A record of the external rates service; not an entity.
 */
public class ExchangeRate implements Serializable {

	/**
	 * Becomes the row id when ExchangeRateDTO is built from this record.
	 */
	private String code;

	private String currency;

	private BigDecimal rate;

	private LocalDate date;

	private LocalTime time;

	public String getCode() { return code; }

	public void setCode(String code) { this.code = code; }

	public String getCurrency() { return currency; }

	public void setCurrency(String currency) { this.currency = currency; }

	public BigDecimal getRate() { return rate; }

	public void setRate(BigDecimal rate) { this.rate = rate; }

	public LocalDate getDate() { return date; }

	public void setDate(LocalDate date) { this.date = date; }

	public LocalTime getTime() { return time; }

	public void setTime(LocalTime time) { this.time = time; }
}
