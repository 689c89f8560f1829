// Stand-in for IntelliJ IDEA: properties of a Java source root, written from the plugin's calls.
package org.jetbrains.jps.model.java;

import org.jetbrains.jps.model.JpsElement;

public class JavaSourceRootProperties implements JpsElement {
    private final String packagePrefix;
    private boolean forGeneratedSources;

    public JavaSourceRootProperties(String packagePrefix, boolean forGeneratedSources) {
        this.packagePrefix = packagePrefix;
        this.forGeneratedSources = forGeneratedSources;
    }

    public String getPackagePrefix() {
        return packagePrefix;
    }

    public boolean isForGeneratedSources() {
        return forGeneratedSources;
    }

    public void setForGeneratedSources(boolean forGeneratedSources) {
        this.forGeneratedSources = forGeneratedSources;
    }
}
