// Stand-in for IntelliJ IDEA: the project's compiler settings, written from the plugin's calls.
package com.intellij.compiler;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import org.jetbrains.jps.model.java.compiler.ProcessorConfigProfile;

public abstract class CompilerConfiguration {
    public static CompilerConfiguration getInstance(Project project) {
        return project.getService(CompilerConfiguration.class);
    }

    public abstract ProcessorConfigProfile getAnnotationProcessingConfiguration(Module module);
}
