// Stand-in for IntelliJ IDEA: changes a module's roots through a modifiable model, written from the plugin's calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;

import java.util.function.Function;

public class ModuleRootModificationUtil {
    /** Hands an editable copy of the module's roots to the function; the copy is committed if it returns true. */
    public static void modifyModel(Module module, Function<? super ModifiableRootModel, Boolean> modifier) {
        ModuleRootManager manager = ModuleRootManager.getInstance(module);
        if (!(manager instanceof standin.ide.StandInModuleRootManager)) {
            throw new IllegalStateException("No editable roots for " + module);
        }
        standin.ide.StandInModuleRootManager roots = (standin.ide.StandInModuleRootManager) manager;
        ModifiableRootModel model = roots.getModifiableModel();
        if (Boolean.TRUE.equals(modifier.apply(model))) {
            roots.commit(model);
        }
    }
}
