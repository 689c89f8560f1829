// Stand-in for IntelliJ IDEA: the project's module list (one module).
package standin.ide;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;

import java.util.Collections;
import java.util.List;

public class StandInModuleManager extends ModuleManager {
    private final Module module;

    public StandInModuleManager(Module module) {
        this.module = module;
    }

    @Override
    public Module[] getModules() {
        return new Module[]{module};
    }

    /** No module depends on another: there is only one. */
    @Override
    public List<Module> getModuleDependentModules(Module m) {
        return Collections.emptyList();
    }
}
