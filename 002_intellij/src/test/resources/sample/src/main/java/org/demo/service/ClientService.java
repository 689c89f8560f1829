/*
 * Serves the "client" business component from Client entities: creation saves the entity through
 * JpaDao, updates copy the changed DTO fields onto the entity, and getActions lists the buttons
 * and their follow-ups. Lombok builds a constructor taking only jpaDao, because meta is
 * initialised inline, so the base class's no-argument constructor runs. Each create or update
 * answers with a fresh ClientDTO built from the entity.
 */
package org.demo.service;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.demo.bc.CrmBc;
import org.demo.dto.ClientDTO;
import org.demo.dto.ClientDTO_;
import org.demo.entity.Client;
import org.demo.entity.Manager;
import org.demo.meta.ClientMeta;
import org.quanolin.core.crudma.bc.BusinessComponent;
import org.quanolin.core.crudma.impl.VersionAwareResponseService;
import org.quanolin.core.dto.MessageType;
import org.quanolin.core.dto.rowmeta.ActionResultDTO;
import org.quanolin.core.dto.rowmeta.CreateResult;
import org.quanolin.core.dto.rowmeta.PostAction;
import org.quanolin.core.dto.rowmeta.PreAction;
import org.quanolin.core.service.action.ActionScope;
import org.quanolin.core.service.action.Actions;
import org.quanolin.model.core.dao.JpaDao;
import org.springframework.stereotype.Service;

/**
 * Version-aware service of bc "client", new form (@RequiredArgsConstructor with a meta field).
 */
@Service
@RequiredArgsConstructor
@SuppressWarnings("java:S1170")
public class ClientService extends VersionAwareResponseService<ClientDTO, Client> {

	private static final String OPEN_CONTRACTS = "openContracts";

	private final JpaDao jpaDao;

	@Getter(onMethod_ = @Override)
	private final Class<ClientMeta> meta = ClientMeta.class;

	@Override
	protected CreateResult<ClientDTO> doCreateEntity(Client entity, BusinessComponent bc) {
		jpaDao.save(entity);
		return new CreateResult<>(new ClientDTO(entity));
	}

	@Override
	protected ActionResultDTO<ClientDTO> doUpdateEntity(Client entity, ClientDTO data, BusinessComponent bc) {
		// Each field goes with its entity setter to the base class's setIfChanged.
		setIfChanged(data, ClientDTO_.fullName, entity::setFullName);
		setIfChanged(data, ClientDTO_.email, entity::setEmail);
		setIfChanged(data, ClientDTO_.creditLimit, entity::setCreditLimit);
		setIfChanged(data, ClientDTO_.vip, entity::setVip);
		// The manager is loaded by id rather than copied. A null managerId clears the link;
		// otherwise jpaDao.findById supplies the Manager. When managerId is not marked changed,
		// the current link stays.
		if (data.isFieldChanged(ClientDTO_.managerId)) {
			entity.setManager(data.getManagerId() == null ? null : jpaDao.findById(Manager.class, data.getManagerId()));
		}
		return new ActionResultDTO<>(new ClientDTO(entity));
	}

	@Override
	public Actions<ClientDTO> getActions() {
		// create, save, delete and the three record actions pass through action() and are appended
		// in call order. sendEmail asks first in ClientConfirmFormPopup and then shows an info
		// message. openContracts drills down to clientContracts and waits on a ClientDTO field,
		// which matches the DTO of bc client. BLOCK opens ClientFormPopup.
		return Actions.<ClientDTO>builder()
				.create(crt -> crt.text("Add client"))
				.save(sv -> sv.text("Save"))
				.delete(dlt -> dlt.text("Delete"))
				.action(act -> act
						.action("sendEmail", "Send e-mail")
						.scope(ActionScope.RECORD)
						.withPreAction(PreAction.confirmWithCustomWidget("Send the e-mail?", "ClientConfirmFormPopup"))
						.invoker((bc, dto) -> new ActionResultDTO<ClientDTO>()
								.setAction(PostAction.showMessage(MessageType.INFO, "E-mail sent")))
				)
				.action(act -> act
						.action(OPEN_CONTRACTS, "Contracts")
						.scope(ActionScope.RECORD)
						.invoker((bc, dto) -> new ActionResultDTO<ClientDTO>()
								.setAction(PostAction.drillDownAndWaitUntil(
										"/screen/crm/view/clientContracts", CrmBc.client, ClientDTO_.fullName, dto.getFullName())))
				)
				.action(act -> act
						.action(ClientAction.BLOCK.name(), "Block")
						.scope(ActionScope.RECORD)
						.invoker((bc, dto) -> new ActionResultDTO<ClientDTO>()
								.setAction(PostAction.openPopup("ClientFormPopup")))
				)
				.addGroup("reports", "Reports", 1, Actions.<ClientDTO>builder()
						.add("printCard", "Print card")
						.action(act -> act
								.action("exportXls", "Export to Excel")
								.scope(ActionScope.BC)
								.invoker((bc, dto) -> new ActionResultDTO<ClientDTO>()
										.setAction(PostAction.refreshWidget("ClientList")))
						)
						.build())
				.build();
	}

	/**
	 * Keys of record actions, used through name(), so BLOCK gives the key "BLOCK".
	 */
	public enum ClientAction {
		BLOCK
	}
}
