package org.quanolin.core.service;

import org.quanolin.api.data.dto.DataResponseDTO;
import org.quanolin.core.dao.AnySourceBaseDAO;
import org.quanolin.core.service.action.Actions;
import org.quanolin.core.service.rowmeta.AnySourceFieldMetaBuilder;

/**
 * Service of a business component backed by any source (another system, a file, ...).
 *
 * @param <T> the DTO
 * @param <E> the record of the source, any class
 */
public interface AnySourceResponseService<T extends DataResponseDTO, E> {

	Class<T> getTypeOfDTO();

	Class<E> getTypeOfEntity();

	Class<? extends AnySourceFieldMetaBuilder<T>> getMeta();

	Class<? extends AnySourceBaseDAO<E>> getDao();

	Actions<T> getActions();
}
