/*
 * Holds the suffix text for each generated element kind, returned by getName; ENTITY has an empty
 * suffix, so entity names get nothing appended.
 */
package org.quanolin.intellij.community.wigdet.bc.service;

import org.quanolin.intellij.community.wigdet.bc.common.UiNamedComponent;

/**
 * Postfixes for platform bc elements
 */
public enum ElementPostfix implements UiNamedComponent {

    ENTITY(""),
    DTO("DTO"),
    META("MetaBuilder"),
    DAO("DAO"),
    SERVICE("Service"),
    REPOSITORY("Repository"),
    IMPL("Impl");

    @Override
    public String getName() {
        return name;
    }

    private final String name;

    ElementPostfix(String postfix) {
        this.name = postfix;
    }

}
