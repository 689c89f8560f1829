// Stand-in for IntelliJ IDEA: MemberChooserObject (an entry of the member chooser), written from the plugin's calls.
package com.intellij.codeInsight.generation;

import org.jetbrains.annotations.NotNull;

public interface MemberChooserObject {
  @NotNull String getText();
}
