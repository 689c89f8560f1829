/*
 * Declares lookup by id and saving for any BaseEntity subtype.
 */
package org.quanolin.model.core.dao;

import org.quanolin.model.core.entity.BaseEntity;

public interface JpaDao {

	<T extends BaseEntity> T findById(Class<T> type, Long id);

	<T extends BaseEntity> T save(T entity);
}
