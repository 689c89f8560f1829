/*
 * Names each ExchangeRateDTO field as a typed constant whose name string matches the
 * ExchangeRateDTO field of the same name; ExchangeRateMeta passes these constants.
 */
package org.demo.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import org.quanolin.api.data.dto.DataResponseDTO_;
import org.quanolin.constgen.DtoField;

/**
 * Static metamodel of ExchangeRateDTO (normally generated).
 */
public class ExchangeRateDTO_ extends DataResponseDTO_ {

	public static final DtoField<ExchangeRateDTO, String> currency = new DtoField<>("currency");

	public static final DtoField<ExchangeRateDTO, BigDecimal> rate = new DtoField<>("rate");

	public static final DtoField<ExchangeRateDTO, LocalDate> rateDate = new DtoField<>("rateDate");

	public static final DtoField<ExchangeRateDTO, LocalTime> rateTime = new DtoField<>("rateTime");
}
