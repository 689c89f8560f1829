/*
 * Names the two ManagerDTO fields as typed String constants used by ManagerMeta.
 */
package org.demo.dto;

import org.quanolin.api.data.dto.DataResponseDTO_;
import org.quanolin.constgen.DtoField;

/**
 * Static metamodel of ManagerDTO (normally generated).
 */
public class ManagerDTO_ extends DataResponseDTO_ {

	public static final DtoField<ManagerDTO, String> name = new DtoField<>("name");

	public static final DtoField<ManagerDTO, String> phone = new DtoField<>("phone");
}
