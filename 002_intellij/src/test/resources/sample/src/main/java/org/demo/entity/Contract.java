/*
 * JPA entity of a contract holding a number, an amount and a signing date, linked many-to-one to a
 * Client.
 */
package org.demo.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import java.math.BigDecimal;
import java.time.LocalDate;
import org.quanolin.model.core.entity.BaseEntity;

@Entity
public class Contract extends BaseEntity {

	private String number;

	private BigDecimal amount;

	private LocalDate signedAt;

	/**
	 * ContractDTO reads this link for its clientName and accepts it being null.
	 */
	@ManyToOne
	private Client client;

	public String getNumber() { return number; }

	public void setNumber(String number) { this.number = number; }

	public BigDecimal getAmount() { return amount; }

	public void setAmount(BigDecimal amount) { this.amount = amount; }

	public LocalDate getSignedAt() { return signedAt; }

	public void setSignedAt(LocalDate signedAt) { this.signedAt = signedAt; }

	public Client getClient() { return client; }

	public void setClient(Client client) { this.client = client; }
}
