package org.demo.dto;

import org.demo.entity.Manager;
import org.quanolin.api.data.dto.DataResponseDTO;
import org.quanolin.core.util.filter.SearchParameter;

/**
 * The entity constructor comes first: the EQL injected into @SearchParameter names takes its entity from
 * the first constructor.
 */
public class ManagerDTO extends DataResponseDTO {

	@SearchParameter(name = "name")
	private String name;

	@SearchParameter(name = "phone")
	private String phone;

	public ManagerDTO(Manager entity) {
		this.id = String.valueOf(entity.getId());
		this.name = entity.getName();
		this.phone = entity.getPhone();
	}

	public ManagerDTO() {
	}

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public String getPhone() { return phone; }

	public void setPhone(String phone) { this.phone = phone; }
}
