// Stand-in for IntelliJ IDEA: an annotation processing profile, written from the plugin's calls.
package org.jetbrains.jps.model.java.compiler;

public interface ProcessorConfigProfile {
    boolean isEnabled();

    void setEnabled(boolean enabled);
}
