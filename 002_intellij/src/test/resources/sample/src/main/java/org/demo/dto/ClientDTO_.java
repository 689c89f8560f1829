/*
 * Names each ClientDTO field once as a typed constant that pairs the DTO type, the value type and
 * the field's name string; the meta builders pass these constants, and each string matches the
 * ClientDTO field of the same name.
 */
package org.demo.dto;

import java.math.BigDecimal;
import org.quanolin.api.data.dto.DataResponseDTO_;
import org.quanolin.constgen.DtoField;

/**
 * Static metamodel of ClientDTO (normally generated).
 */
public class ClientDTO_ extends DataResponseDTO_ {

	public static final DtoField<ClientDTO, String> fullName = new DtoField<>("fullName");

	public static final DtoField<ClientDTO, String> email = new DtoField<>("email");

	public static final DtoField<ClientDTO, BigDecimal> creditLimit = new DtoField<>("creditLimit");

	public static final DtoField<ClientDTO, Boolean> vip = new DtoField<>("vip");

	public static final DtoField<ClientDTO, Long> managerId = new DtoField<>("managerId");

	public static final DtoField<ClientDTO, String> managerName = new DtoField<>("managerName");
}
