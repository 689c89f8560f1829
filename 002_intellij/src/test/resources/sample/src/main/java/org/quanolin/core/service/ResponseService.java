package org.quanolin.core.service;

import org.quanolin.api.data.dto.DataResponseDTO;
import org.quanolin.core.service.action.Actions;
import org.quanolin.core.service.rowmeta.FieldMetaBuilder;
import org.quanolin.model.core.entity.BaseEntity;

/**
 * Service of a business component backed by an entity.
 *
 * @param <T> the DTO
 * @param <E> the entity
 */
public interface ResponseService<T extends DataResponseDTO, E extends BaseEntity> {

	Class<T> getTypeOfDTO();

	Class<E> getTypeOfEntity();

	Class<? extends FieldMetaBuilder<T>> getMeta();

	Actions<T> getActions();
}
