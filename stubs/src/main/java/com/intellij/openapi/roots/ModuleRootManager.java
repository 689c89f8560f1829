// Stand-in for IntelliJ IDEA: a module's root manager, written from the plugin's calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;

public abstract class ModuleRootManager implements ModuleRootModel {
    public static ModuleRootManager getInstance(Module module) {
        return module.getService(ModuleRootManager.class);
    }

    public abstract OrderEnumerator orderEntries();
}
