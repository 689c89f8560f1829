// Stand-in for IntelliJ IDEA: the Java source root kinds, written from the plugin's calls.
package org.jetbrains.jps.model.java;

import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

public class JavaSourceRootType implements JpsModuleSourceRootType<JavaSourceRootProperties> {
    public static final JavaSourceRootType SOURCE = new JavaSourceRootType(false);
    public static final JavaSourceRootType TEST_SOURCE = new JavaSourceRootType(true);

    private final boolean forTests;

    private JavaSourceRootType(boolean forTests) {
        this.forTests = forTests;
    }

    @Override
    public boolean isForTests() {
        return forTests;
    }

    @Override
    public String toString() {
        return forTests ? "JavaSourceRootType.TEST_SOURCE" : "JavaSourceRootType.SOURCE";
    }
}
