// Stand-in for IntelliJ IDEA: an editable copy of a module's roots, written from the plugin's calls.
package com.intellij.openapi.roots;

public interface ModifiableRootModel extends ModuleRootModel {
}
