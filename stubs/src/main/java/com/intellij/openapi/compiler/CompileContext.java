// Stand-in for IntelliJ IDEA: the context of a compile run, written from the plugin's calls.
package com.intellij.openapi.compiler;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

public interface CompileContext extends UserDataHolder {
    Project getProject();
}
