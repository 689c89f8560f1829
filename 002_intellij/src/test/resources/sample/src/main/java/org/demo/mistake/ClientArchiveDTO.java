package org.demo.mistake;

import org.quanolin.api.data.dto.DataResponseDTO;
import org.quanolin.core.util.filter.SearchParameter;

/**
 * MISTAKES: a path segment that is no entity field, a path that ends at an entity, an empty path
 * and an entity comment naming an unknown class.
 */
//@entity:org.demo.entity.ArchivedClient
public class ClientArchiveDTO extends DataResponseDTO {

	@SearchParameter(name = "fullName")
	private String fullName;

	@SearchParameter(name = "manager.nmae")
	private String managerName;

	@SearchParameter(name = "manager")
	private String manager;

	@SearchParameter(name = "")
	private String note;

	public String getFullName() { return fullName; }

	public String getManagerName() { return managerName; }

	public String getManager() { return manager; }

	public String getNote() { return note; }
}
