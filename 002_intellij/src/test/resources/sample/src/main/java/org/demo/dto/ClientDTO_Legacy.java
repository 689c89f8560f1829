package org.demo.dto;

import org.demo.bc.CrmBc;
import org.quanolin.constgen.DtoField;
import org.quanolin.core.dto.rowmeta.PostAction;

/**
 * Not a metamodel: its name only starts like ClientDTO_, and it holds a field of ContractDTO.
 */
public class ClientDTO_Legacy {

	public static final DtoField<ContractDTO, String> number = new DtoField<>("number");

	public PostAction drillDownWithAnotherDto() {
		return PostAction.drillDownAndWaitUntil("/screen/crm/view/clientList", CrmBc.client, ClientDTO_Legacy.number, "1");
	}
}
