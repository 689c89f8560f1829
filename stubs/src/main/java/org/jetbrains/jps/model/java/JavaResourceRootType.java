// Stand-in for IntelliJ IDEA: the Java resource root kinds, written from the plugin's calls.
package org.jetbrains.jps.model.java;

import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

public class JavaResourceRootType implements JpsModuleSourceRootType<JavaResourceRootProperties> {
    public static final JavaResourceRootType RESOURCE = new JavaResourceRootType(false);
    public static final JavaResourceRootType TEST_RESOURCE = new JavaResourceRootType(true);

    private final boolean forTests;

    private JavaResourceRootType(boolean forTests) {
        this.forTests = forTests;
    }

    @Override
    public boolean isForTests() {
        return forTests;
    }

    @Override
    public String toString() {
        return forTests ? "JavaResourceRootType.TEST_RESOURCE" : "JavaResourceRootType.RESOURCE";
    }
}
