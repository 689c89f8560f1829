/*
 * Spring service mapping Client entities to ClientArchiveDTO through VersionAwareResponseService,
 * overriding only the create and update hooks.
 */
package org.demo.mistake;

import lombok.RequiredArgsConstructor;
import org.demo.entity.Client;
import org.quanolin.core.crudma.bc.BusinessComponent;
import org.quanolin.core.crudma.impl.VersionAwareResponseService;
import org.quanolin.core.dto.rowmeta.ActionResultDTO;
import org.quanolin.core.dto.rowmeta.CreateResult;
import org.springframework.stereotype.Service;

/**
 * MISTAKE: a @RequiredArgsConstructor service without the "meta" field.
 */
@Service
@RequiredArgsConstructor
public class ClientArchiveService extends VersionAwareResponseService<ClientArchiveDTO, Client> {

	@Override
	protected CreateResult<ClientArchiveDTO> doCreateEntity(Client entity, BusinessComponent bc) {
		// The new entity is not read; the result wraps a fresh DTO whose fields are all unset.
		return new CreateResult<>(new ClientArchiveDTO());
	}

	@Override
	protected ActionResultDTO<ClientArchiveDTO> doUpdateEntity(Client entity, ClientArchiveDTO data, BusinessComponent bc) {
		// The incoming DTO is returned as given, and the entity is left unchanged.
		return new ActionResultDTO<>(data);
	}
}
