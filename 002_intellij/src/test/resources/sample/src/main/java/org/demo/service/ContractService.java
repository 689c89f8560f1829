/*
 * Serves the "clientContract" business component from Contract entities. The four-argument super
 * constructor receives the DTO, entity and meta classes, with null as parentSpec. A new contract
 * is linked to the client whose id is the request's parent id, saved, and returned as a
 * ContractDTO. Updates copy number, amount and signedAt only when the request marks them changed.
 */
package org.demo.service;

import org.demo.dto.ContractDTO;
import org.demo.dto.ContractDTO_;
import org.demo.entity.Client;
import org.demo.entity.Contract;
import org.demo.meta.ContractMeta;
import org.quanolin.core.crudma.bc.BusinessComponent;
import org.quanolin.core.crudma.impl.VersionAwareResponseService;
import org.quanolin.core.dto.rowmeta.ActionResultDTO;
import org.quanolin.core.dto.rowmeta.CreateResult;
import org.quanolin.core.service.action.Actions;
import org.quanolin.model.core.dao.JpaDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Version-aware service of bc "clientContract", old form: the classes go to the four-argument
 * super constructor. It can migrate to @RequiredArgsConstructor.
 */
@Service
public class ContractService extends VersionAwareResponseService<ContractDTO, Contract> {

	@Autowired
	private JpaDao jpaDao;

	public ContractService(JpaDao jpaDao) {
		super(ContractDTO.class, Contract.class, null, ContractMeta.class);
		this.jpaDao = jpaDao;
	}

	@Override
	protected CreateResult<ContractDTO> doCreateEntity(Contract entity, BusinessComponent bc) {
		// getParentIdAsLong turns the parent id string into a Long, so with parent id "7" the
		// contract gets the Client with id 7. A non-numeric parent id makes Long.valueOf throw
		// NumberFormatException before anything is saved.
		entity.setClient(jpaDao.findById(Client.class, bc.getParentIdAsLong()));
		jpaDao.save(entity);
		return new CreateResult<>(new ContractDTO(entity));
	}

	@Override
	protected ActionResultDTO<ContractDTO> doUpdateEntity(Contract entity, ContractDTO data, BusinessComponent bc) {
		// Fields not marked changed keep the entity's value, so a partial update leaves the other
		// columns as they are.
		if (data.isFieldChanged(ContractDTO_.number)) {
			entity.setNumber(data.getNumber());
		}
		if (data.isFieldChanged(ContractDTO_.amount)) {
			entity.setAmount(data.getAmount());
		}
		if (data.isFieldChanged(ContractDTO_.signedAt)) {
			entity.setSignedAt(data.getSignedAt());
		}
		return new ActionResultDTO<>(new ContractDTO(entity));
	}

	@Override
	public Actions<ContractDTO> getActions() {
		return Actions.<ContractDTO>builder()
				.create(crt -> crt.text("Add contract"))
				.save(sv -> sv.text("Save"))
				.build();
	}
}
