package org.demo.dto;

import org.quanolin.api.data.dto.DataResponseDTO;

/**
 * A DTO that no service returns; the comment below names its entity.
 */
//@entity:org.demo.entity.Client
public class ClientShortDTO extends DataResponseDTO {

	private String fullName;

	private String managerPhone;

	public String getFullName() { return fullName; }

	public String getManagerPhone() { return managerPhone; }
}
