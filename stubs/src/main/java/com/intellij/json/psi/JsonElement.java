// Stand-in for IntelliJ IDEA: JSON PSI element, written from the plugin's calls.
package com.intellij.json.psi;

import com.intellij.psi.NavigatablePsiElement;

public interface JsonElement extends NavigatablePsiElement {
}
