/*
 * Flattens a Client entity and its manager into plain response fields, with each field marked as a
 * search parameter; the no-argument constructor leaves every field null.
 */
package org.demo.dto;

import java.math.BigDecimal;
import java.util.Optional;
import org.demo.entity.Client;
import org.demo.entity.Manager;
import org.quanolin.api.data.dto.DataResponseDTO;
import org.quanolin.core.util.filter.SearchParameter;
import org.quanolin.core.util.filter.provider.impl.BigDecimalValueProvider;
import org.quanolin.core.util.filter.provider.impl.BooleanValueProvider;
import org.quanolin.core.util.filter.provider.impl.LongValueProvider;

public class ClientDTO extends DataResponseDTO {

	/**
	 * Like vip, this field gives no name, so the annotation's defaults apply to it.
	 */
	@SearchParameter
	private String fullName;

	@SearchParameter(name = "email")
	private String email;

	@SearchParameter(name = "creditLimit", provider = BigDecimalValueProvider.class)
	private BigDecimal creditLimit;

	@SearchParameter(provider = BooleanValueProvider.class)
	private Boolean vip;

	/**
	 * The dotted name follows Client's manager field to its id, the same value the entity
	 * constructor copies into managerId.
	 */
	@SearchParameter(name = "manager.id", provider = LongValueProvider.class)
	private Long managerId;

	@SearchParameter(name = "manager.name")
	private String managerName;

	public ClientDTO() {
	}

	public ClientDTO(Client entity) {
		// The DTO keeps its id as a String, so the entity's id is converted with String.valueOf.
		this.id = String.valueOf(entity.getId());
		this.fullName = entity.getFullName();
		this.email = entity.getEmail();
		this.creditLimit = entity.getCreditLimit();
		this.vip = entity.getVip();
		// A client without a manager leaves both managerId and managerName null instead of failing
		// on the missing manager, because the Optional maps only when getManager() returns a
		// value.
		this.managerId = Optional.ofNullable(entity.getManager()).map(Manager::getId).orElse(null);
		this.managerName = Optional.ofNullable(entity.getManager()).map(Manager::getName).orElse(null);
	}

	public String getFullName() { return fullName; }

	public void setFullName(String fullName) { this.fullName = fullName; }

	public String getEmail() { return email; }

	public void setEmail(String email) { this.email = email; }

	public BigDecimal getCreditLimit() { return creditLimit; }

	public void setCreditLimit(BigDecimal creditLimit) { this.creditLimit = creditLimit; }

	public Boolean getVip() { return vip; }

	public void setVip(Boolean vip) { this.vip = vip; }

	public Long getManagerId() { return managerId; }

	public void setManagerId(Long managerId) { this.managerId = managerId; }

	public String getManagerName() { return managerName; }

	public void setManagerName(String managerName) { this.managerName = managerName; }
}
