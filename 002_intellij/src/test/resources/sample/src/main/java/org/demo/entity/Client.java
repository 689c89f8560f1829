/*
 * JPA entity of a client holding scalar fields, a many-to-one link to its Manager and a
 * one-to-many list of Contracts, plus a transient field left out of persistence; ClientDTO reads
 * its getters.
 */
package org.demo.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Transient;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.quanolin.model.core.entity.BaseEntity;

@Entity
public class Client extends BaseEntity {

	/**
	 * The column name differs from the field name, so the mapping names it explicitly.
	 */
	@Column(name = "full_name")
	private String fullName;

	private String email;

	private BigDecimal creditLimit;

	private Boolean vip;

	@ManyToOne
	private Manager manager;

	/**
	 * Starts as an empty list, and with no setter getContracts returns this same list object,
	 * which callers may change.
	 */
	@OneToMany
	private List<Contract> contracts = new ArrayList<>();

	/**
	 * Transient and without accessors, so it is neither persisted nor readable from outside the
	 * class.
	 */
	@Transient
	private String displayName;

	public String getFullName() { return fullName; }

	public void setFullName(String fullName) { this.fullName = fullName; }

	public String getEmail() { return email; }

	public void setEmail(String email) { this.email = email; }

	public BigDecimal getCreditLimit() { return creditLimit; }

	public void setCreditLimit(BigDecimal creditLimit) { this.creditLimit = creditLimit; }

	public Boolean getVip() { return vip; }

	public void setVip(Boolean vip) { this.vip = vip; }

	public Manager getManager() { return manager; }

	public void setManager(Manager manager) { this.manager = manager; }

	public List<Contract> getContracts() { return contracts; }
}
