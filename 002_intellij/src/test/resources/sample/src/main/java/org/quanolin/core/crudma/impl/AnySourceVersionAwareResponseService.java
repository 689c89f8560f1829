/*
 * Gives any-source services the four class slots read through getTypeOfDTO, getTypeOfEntity,
 * getMeta and getDao. The four-argument constructor fills them. The no-argument constructor leaves
 * them null, so a subclass using it overrides the getters, as the Lombok meta and dao fields do.
 * getActions defaults to an empty list, and subclasses supply create and update through the two
 * abstract hooks.
 */
package org.quanolin.core.crudma.impl;

import org.quanolin.api.data.dto.DataResponseDTO;
import org.quanolin.core.crudma.bc.BusinessComponent;
import org.quanolin.core.dao.AnySourceBaseDAO;
import org.quanolin.core.dto.rowmeta.ActionResultDTO;
import org.quanolin.core.dto.rowmeta.CreateResult;
import org.quanolin.core.service.AnySourceResponseService;
import org.quanolin.core.service.action.Actions;
import org.quanolin.core.service.rowmeta.AnySourceFieldMetaBuilder;

/**
 * Base of any-source services. New services use the no-argument constructor and declare
 * {@code meta} and {@code dao} fields; old ones pass the classes to the four-argument constructor.
 */
public abstract class AnySourceVersionAwareResponseService<T extends DataResponseDTO, E>
		implements AnySourceResponseService<T, E> {

	protected Class<T> typeOfDTO;

	protected Class<E> typeOfEntity;

	protected Class<? extends AnySourceFieldMetaBuilder<T>> metaBuilder;

	/**
	 * Holds the DAO class, not an instance.
	 */
	protected Class<? extends AnySourceBaseDAO<E>> anySourceDao;

	protected AnySourceVersionAwareResponseService() {
	}

	protected AnySourceVersionAwareResponseService(Class<T> typeOfDTO, Class<E> typeOfEntity,
			Class<? extends AnySourceFieldMetaBuilder<T>> metaBuilder, Class<? extends AnySourceBaseDAO<E>> anySourceDao) {
		this.typeOfDTO = typeOfDTO;
		this.typeOfEntity = typeOfEntity;
		this.metaBuilder = metaBuilder;
		this.anySourceDao = anySourceDao;
	}

	@Override
	public Class<T> getTypeOfDTO() { return typeOfDTO; }

	@Override
	public Class<E> getTypeOfEntity() { return typeOfEntity; }

	@Override
	public Class<? extends AnySourceFieldMetaBuilder<T>> getMeta() { return metaBuilder; }

	@Override
	public Class<? extends AnySourceBaseDAO<E>> getDao() { return anySourceDao; }

	@Override
	public Actions<T> getActions() {
		// Default is an empty Actions, so a service that does not override this offers no actions.
		return Actions.<T>builder().build();
	}

	/**
	 * Builds the response of a create from the new record and the current bc.
	 */
	protected abstract CreateResult<T> doCreateEntity(E entity, BusinessComponent bc);

	protected abstract ActionResultDTO<T> doUpdateEntity(E entity, T data, BusinessComponent bc);
}
