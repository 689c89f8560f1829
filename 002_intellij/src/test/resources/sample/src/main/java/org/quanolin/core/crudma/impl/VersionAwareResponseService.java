package org.quanolin.core.crudma.impl;

import java.util.function.Consumer;
import org.quanolin.api.data.dto.DataResponseDTO;
import org.quanolin.constgen.DtoField;
import org.quanolin.core.crudma.bc.BusinessComponent;
import org.quanolin.core.dto.rowmeta.ActionResultDTO;
import org.quanolin.core.dto.rowmeta.CreateResult;
import org.quanolin.core.service.ResponseService;
import org.quanolin.core.service.action.Actions;
import org.quanolin.core.service.rowmeta.FieldMetaBuilder;
import org.quanolin.model.core.entity.BaseEntity;

/**
 * Base of entity-backed services. New services use the no-argument constructor and declare a
 * {@code meta} field (with Lombok's {@code @RequiredArgsConstructor}); old ones pass the classes
 * to the four-argument constructor.
 */
public abstract class VersionAwareResponseService<T extends DataResponseDTO, E extends BaseEntity>
		implements ResponseService<T, E> {

	protected Class<T> typeOfDTO;

	protected Class<E> typeOfEntity;

	protected Class<? extends FieldMetaBuilder<T>> metaBuilder;

	protected VersionAwareResponseService() {
	}

	/**
	 * Old form.
	 *
	 * @param parentSpec the link to the parent entity, usually null
	 */
	protected VersionAwareResponseService(Class<T> typeOfDTO, Class<E> typeOfEntity, Object parentSpec,
			Class<? extends FieldMetaBuilder<T>> metaBuilder) {
		this.typeOfDTO = typeOfDTO;
		this.typeOfEntity = typeOfEntity;
		this.metaBuilder = metaBuilder;
	}

	@Override
	public Class<T> getTypeOfDTO() { return typeOfDTO; }

	@Override
	public Class<E> getTypeOfEntity() { return typeOfEntity; }

	@Override
	public Class<? extends FieldMetaBuilder<T>> getMeta() { return metaBuilder; }

	@Override
	public Actions<T> getActions() {
		return Actions.<T>builder().build();
	}

	protected abstract CreateResult<T> doCreateEntity(E entity, BusinessComponent bc);

	protected abstract ActionResultDTO<T> doUpdateEntity(E entity, T data, BusinessComponent bc);

	protected <V> void setIfChanged(T data, DtoField<? super T, V> field, Consumer<V> setter) {
	}
}
