// Stand-in for IntelliJ IDEA: a library of a module, written from the plugin's calls.
package com.intellij.openapi.roots.libraries;

public interface Library {
    String getName();
}
