package org.quanolin.api.data.dto;

import org.quanolin.constgen.DtoField;

/**
 * Static metamodel of DataResponseDTO; every generated DTO_ extends it.
 */
public class DataResponseDTO_ {

	public static final DtoField<DataResponseDTO, String> id = new DtoField<>("id");
}
