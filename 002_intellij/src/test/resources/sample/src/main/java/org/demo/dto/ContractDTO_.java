/*
 * Names each ContractDTO field as a typed constant whose name string matches the ContractDTO field
 * of the same name; ContractMeta passes these constants.
 */
package org.demo.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import org.quanolin.api.data.dto.DataResponseDTO_;
import org.quanolin.constgen.DtoField;

/**
 * Static metamodel of ContractDTO (normally generated).
 */
public class ContractDTO_ extends DataResponseDTO_ {

	public static final DtoField<ContractDTO, String> number = new DtoField<>("number");

	public static final DtoField<ContractDTO, BigDecimal> amount = new DtoField<>("amount");

	public static final DtoField<ContractDTO, LocalDate> signedAt = new DtoField<>("signedAt");

	public static final DtoField<ContractDTO, String> clientName = new DtoField<>("clientName");
}
