/*
 * Maps each response service choice to a fixed class-name string, which getName returns as its
 * display name through UiNamedComponent.
 */
package org.quanolin.intellij.community.wigdet.bc.common;

public enum ResponseServiceType implements UiNamedComponent {

    VERSION_AWARE_RESPONSE_SERVICE("VersionAwareResponseService"),
    ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE("AnySourceVersionAwareResponseService");

    private final String responseServiceTypeClassName;

    ResponseServiceType(String responseServiceType) {
        this.responseServiceTypeClassName = responseServiceType;
    }

    @Override
    public String getName() {
        return responseServiceTypeClassName;
    }
}
