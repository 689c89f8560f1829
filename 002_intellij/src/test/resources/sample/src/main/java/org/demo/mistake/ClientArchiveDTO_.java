/*
 * Names each ClientArchiveDTO field as a typed String constant whose name string matches the DTO
 * field of the same name.
 */
package org.demo.mistake;

import org.quanolin.api.data.dto.DataResponseDTO_;
import org.quanolin.constgen.DtoField;

/**
 * Static metamodel of ClientArchiveDTO (normally generated).
 */
public class ClientArchiveDTO_ extends DataResponseDTO_ {

	public static final DtoField<ClientArchiveDTO, String> fullName = new DtoField<>("fullName");

	public static final DtoField<ClientArchiveDTO, String> managerName = new DtoField<>("managerName");

	public static final DtoField<ClientArchiveDTO, String> manager = new DtoField<>("manager");

	public static final DtoField<ClientArchiveDTO, String> note = new DtoField<>("note");
}
