/*
 * Enumerates the application's business components, each bound to the service class that serves it
 * and to an optional parent component.
 */
package org.demo.bc;

import org.demo.service.ClientService;
import org.demo.service.ContractService;
import org.demo.service.ExchangeRateService;
import org.demo.service.ManagerService;
import org.quanolin.core.crudma.bc.EnumBcIdentifier;

/**
 * The business components of the application. The SQL bc "clientStats" is declared in
 * clientStats.sqlbc.json instead.
 */
public enum CrmBc implements EnumBcIdentifier {
	client(ClientService.class),
	/**
	 * Declared after client because it passes client as its parent, and an enum constant cannot
	 * refer forward to a constant declared later.
	 */
	clientContract(client, ContractService.class),
	manager(ManagerService.class),
	exchangeRate(ExchangeRateService.class);

	private final CrmBc parent;

	private final Class<?> service;

	/**
	 * Top-level components delegate here with a null parent.
	 */
	CrmBc(Class<?> service) {
		this(null, service);
	}

	CrmBc(CrmBc parent, Class<?> service) {
		this.parent = parent;
		this.service = service;
	}

	public EnumBcIdentifier getParent() { return parent; }

	public Class<?> getService() { return service; }
}
