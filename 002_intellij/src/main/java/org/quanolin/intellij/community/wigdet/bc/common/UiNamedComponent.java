package org.quanolin.intellij.community.wigdet.bc.common;

/**
 * Component with a human-friendly name
 */
public interface UiNamedComponent {

    /**
     * Returns the label shown to users. It may be empty, as it is for ElementPostfix.ENTITY.
     */
    String getName();

}
