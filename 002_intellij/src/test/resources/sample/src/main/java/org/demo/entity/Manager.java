/*
 * JPA entity of a manager holding a name and a phone, referenced by Client's manager field.
 */
package org.demo.entity;

import jakarta.persistence.Entity;
import org.quanolin.model.core.entity.BaseEntity;

@Entity
public class Manager extends BaseEntity {

	private String name;

	private String phone;

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public String getPhone() { return phone; }

	public void setPhone(String phone) { this.phone = phone; }
}
