/*
 * Serves the "manager" business component from Manager entities, with the meta class supplied
 * through a Lombok getter that overrides getMeta(). Creation stores nothing itself and returns a
 * ManagerDTO of the given entity. Updates pass name and phone, each with its setter, to the base
 * class's setIfChanged.
 */
package org.demo.service;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.demo.dto.ManagerDTO;
import org.demo.dto.ManagerDTO_;
import org.demo.entity.Manager;
import org.demo.meta.ManagerMeta;
import org.quanolin.core.crudma.bc.BusinessComponent;
import org.quanolin.core.crudma.impl.VersionAwareResponseService;
import org.quanolin.core.dto.rowmeta.ActionResultDTO;
import org.quanolin.core.dto.rowmeta.CreateResult;
import org.springframework.stereotype.Service;

/**
 * Version-aware service of bc "manager", shown in the managers pick list.
 */
@Service
@RequiredArgsConstructor
@SuppressWarnings("java:S1170")
public class ManagerService extends VersionAwareResponseService<ManagerDTO, Manager> {

	@Getter(onMethod_ = @Override)
	private final Class<ManagerMeta> meta = ManagerMeta.class;

	@Override
	protected CreateResult<ManagerDTO> doCreateEntity(Manager entity, BusinessComponent bc) {
		return new CreateResult<>(new ManagerDTO(entity));
	}

	@Override
	protected ActionResultDTO<ManagerDTO> doUpdateEntity(Manager entity, ManagerDTO data, BusinessComponent bc) {
		// Only name and phone are handled here; other Manager fields are left as they are.
		setIfChanged(data, ManagerDTO_.name, entity::setName);
		setIfChanged(data, ManagerDTO_.phone, entity::setPhone);
		return new ActionResultDTO<>(new ManagerDTO(entity));
	}
}
