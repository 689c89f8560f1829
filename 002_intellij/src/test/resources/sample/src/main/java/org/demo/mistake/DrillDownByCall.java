package org.demo.mistake;

import org.demo.bc.CrmBc;
import org.demo.dto.ContractDTO;
import org.demo.dto.ContractDTO_;
import org.quanolin.constgen.DtoField;
import org.quanolin.core.dto.rowmeta.PostAction;

/**
 * MISTAKES: a drill-down whose meta model argument is a method call, of the wrong DTO.
 */
public class DrillDownByCall {

	private DtoField<ContractDTO, String> numberField() {
		return ContractDTO_.number;
	}

	/** bc "client" is served by ClientService (ClientDTO), but the field is of ContractDTO. */
	public PostAction drillDownWithAnotherDto() {
		return PostAction.drillDownAndWaitUntil("/screen/crm/view/clientList", CrmBc.client, numberField(), "1");
	}
}
