// Stand-in for IntelliJ IDEA: Editor (a text editor over a Document), written from the plugin's calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Editor extends UserDataHolder {
  @NotNull Document getDocument();

  @Nullable Project getProject();

  @NotNull CaretModel getCaretModel();

  @NotNull ScrollingModel getScrollingModel();

  @NotNull JComponent getComponent();

  @NotNull JComponent getContentComponent();

  boolean isViewer();

  boolean isDisposed();

  default @Nullable VirtualFile getVirtualFile() {
    return null;
  }
}
