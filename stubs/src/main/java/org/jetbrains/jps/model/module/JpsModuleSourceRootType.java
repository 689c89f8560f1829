// Stand-in for IntelliJ IDEA: the kind of a module source root, written from the plugin's needs.
package org.jetbrains.jps.model.module;

import org.jetbrains.jps.model.JpsElement;

public interface JpsModuleSourceRootType<P extends JpsElement> {
    /** True for test roots. */
    default boolean isForTests() {
        return false;
    }
}
