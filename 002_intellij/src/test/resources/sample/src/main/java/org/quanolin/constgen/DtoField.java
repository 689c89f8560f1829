package org.quanolin.constgen;

/**
 * A field of a DTO, as listed in the DTO's static metamodel.
 *
 * @param <D> the DTO
 * @param <T> the type of the field
 */
public class DtoField<D, T> {

	private final String name;

	public DtoField(String name) {
		this.name = name;
	}

	public String getName() { return name; }
}
