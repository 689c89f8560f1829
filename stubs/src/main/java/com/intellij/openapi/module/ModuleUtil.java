// Stand-in for IntelliJ IDEA: module utilities (the plugin calls ModuleUtilCore's statics through this name).
package com.intellij.openapi.module;

public class ModuleUtil extends ModuleUtilCore {
}
