package org.quanolin.core.dao;

import java.util.List;
import org.quanolin.core.crudma.bc.BusinessComponent;

/**
 * Reads and writes the records of an any-source business component.
 *
 * @param <E> the record
 */
public interface AnySourceBaseDAO<E> {

	E getByIdIgnoringFirstLevelCache(BusinessComponent bc);

	List<E> getList(BusinessComponent bc);

	E update(BusinessComponent bc, E entity);

	E create(BusinessComponent bc, E entity);

	void delete(BusinessComponent bc);
}
