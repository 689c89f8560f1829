package org.quanolin.core.crudma.bc;

/**
 * Implemented by the enums that declare business components. Each constant is a bc; its last
 * class-literal argument names the service, an argument of the enum's own type its parent bc.
 */
public interface EnumBcIdentifier {

	String name();

	default boolean isBc(BusinessComponent bc) {
		return bc != null && name().equals(bc.getName());
	}
}
