package org.quanolin.core.dto.rowmeta;

import org.quanolin.api.data.dto.DataResponseDTO;

/**
 * Meta of the current row.
 */
public class RowDependentFieldsMeta<T extends DataResponseDTO> extends FieldsCommonMeta<T> {
}
