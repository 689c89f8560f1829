// Stand-in for IntelliJ IDEA: the project's module list, written from the plugin's calls.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

import java.util.List;

public abstract class ModuleManager {
    public static ModuleManager getInstance(Project project) {
        return project.getService(ModuleManager.class);
    }

    public abstract Module[] getModules();

    /** The modules that depend on the given one. */
    public abstract List<Module> getModuleDependentModules(Module module);
}
