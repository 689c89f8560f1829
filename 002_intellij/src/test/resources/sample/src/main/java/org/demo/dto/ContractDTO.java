/*
 * Flattens a Contract entity, including its client's full name, into plain response fields, each
 * marked as a search parameter with an explicit name and, for amount and signedAt, a value
 * provider.
 */
package org.demo.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import org.demo.entity.Contract;
import org.quanolin.api.data.dto.DataResponseDTO;
import org.quanolin.core.util.filter.SearchParameter;
import org.quanolin.core.util.filter.provider.impl.BigDecimalValueProvider;
import org.quanolin.core.util.filter.provider.impl.DateValueProvider;

public class ContractDTO extends DataResponseDTO {

	@SearchParameter(name = "number")
	private String number;

	@SearchParameter(name = "amount", provider = BigDecimalValueProvider.class)
	private BigDecimal amount;

	@SearchParameter(name = "signedAt", provider = DateValueProvider.class)
	private LocalDate signedAt;

	/**
	 * The dotted path follows Contract's client field to Client.fullName, the same source the
	 * entity constructor reads for clientName.
	 */
	@SearchParameter(name = "client.fullName")
	private String clientName;

	public ContractDTO() {
	}

	public ContractDTO(Contract entity) {
		this.id = String.valueOf(entity.getId());
		this.number = entity.getNumber();
		this.amount = entity.getAmount();
		this.signedAt = entity.getSignedAt();
		// A contract with no client gets a null clientName rather than a NullPointerException from
		// calling getFullName on null.
		this.clientName = entity.getClient() == null ? null : entity.getClient().getFullName();
	}

	public String getNumber() { return number; }

	public void setNumber(String number) { this.number = number; }

	public BigDecimal getAmount() { return amount; }

	public void setAmount(BigDecimal amount) { this.amount = amount; }

	public LocalDate getSignedAt() { return signedAt; }

	public void setSignedAt(LocalDate signedAt) { this.signedAt = signedAt; }

	public String getClientName() { return clientName; }

	public void setClientName(String clientName) { this.clientName = clientName; }
}
