// Stand-in for IntelliJ IDEA: the files a compile run covers, written from the plugin's calls.
package com.intellij.openapi.compiler;

import com.intellij.openapi.util.UserDataHolder;

public interface CompileScope extends UserDataHolder {
}
