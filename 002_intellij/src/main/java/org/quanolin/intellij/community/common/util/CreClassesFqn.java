/*
 * Holds class name suffixes, each starting with a dot, that callers append to a root package to
 * form a fully qualified name.
 */
package org.quanolin.intellij.community.common.util;

public enum CreClassesFqn {

    BASE_ENTITY_FQN_WITHOUT_PLATFORM(".model.core.entity.BaseEntity"),
    DATA_RESPONSE_DTO_FQN_WITHOUT_PLATFORM(".api.data.dto.DataResponseDTO"),
    ACTIONS_BUILDER_FQN_WITHOUT_PLATFORM(".core.service.action.ActionsBuilder");

    private String value;

    CreClassesFqn(String s) {
        this.value = s;
    }

    public String getValue() {
        return value;
    }
}
