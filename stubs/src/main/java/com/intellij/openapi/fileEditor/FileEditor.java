// Stand-in for IntelliJ IDEA: FileEditor (an editor tab of a file), written from the plugin's calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileEditor extends UserDataHolder, Disposable {
  FileEditor[] EMPTY_ARRAY = new FileEditor[0];

  @NotNull JComponent getComponent();

  @Nullable JComponent getPreferredFocusedComponent();

  @NotNull String getName();

  boolean isModified();

  boolean isValid();

  default @Nullable VirtualFile getFile() {
    return null;
  }
}
