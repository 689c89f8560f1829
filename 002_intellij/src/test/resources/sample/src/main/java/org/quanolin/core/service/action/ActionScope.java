package org.quanolin.core.service.action;

public enum ActionScope {
	/** The action works on the current record. */
	RECORD,
	/** The action works on the whole business component. */
	BC,
	/** The action works on the page. */
	PAGE,
	/** The action works on several selected records. */
	MASS
}
