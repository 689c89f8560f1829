package org.demo.mistake;

import org.demo.bc.CrmBc;
import org.demo.dto.ContractDTO_;
import org.quanolin.core.dto.rowmeta.PostAction;
import org.quanolin.core.dto.rowmeta.PreAction;

/**
 * MISTAKES: widget names in Java and a drill-down meta model of the wrong DTO.
 */
public class WrongWidgetReferences {

	/** No widget is named "ClientLst". */
	public PostAction unknownWidget() {
		return PostAction.refreshWidget("ClientLst");
	}

	/** openPopup expects a *FormPopup widget; ClientList is a List. */
	public PostAction wrongTypeFamily() {
		return PostAction.openPopup("ClientList");
	}

	/** confirmWithCustomWidget expects a *FormPopup widget; ClientForm is a Form. */
	public PreAction confirmWithForm() {
		return PreAction.confirmWithCustomWidget("Are you sure?", "ClientForm");
	}

	/** bc "client" is served by ClientService (ClientDTO), but the field is of ContractDTO. */
	public PostAction drillDownWithAnotherDto() {
		return PostAction.drillDownAndWaitUntil("/screen/crm/view/clientList", CrmBc.client, ContractDTO_.number, "1");
	}
}
