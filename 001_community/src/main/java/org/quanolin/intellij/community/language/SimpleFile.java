/*
 * Represents a parsed file of the Simple language as a PSI file, reporting the Simple file type
 * and a fixed display name.
 */
package org.quanolin.intellij.community.language;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;

import org.jetbrains.annotations.NotNull;

public class SimpleFile extends PsiFileBase {

  public SimpleFile(@NotNull FileViewProvider viewProvider) {
    // Ties each file created from a view provider to the Simple language instance.
    super(viewProvider, SimpleLanguage.INSTANCE);
  }

  @Override
  public @NotNull FileType getFileType() {
    return SimpleFileType.INSTANCE;
  }

  @Override
  public String toString() {
    return "Simple File";
  }

}
