// Stand-in for IntelliJ IDEA: quick fix that renames the file of the problem element, written from the plugin's calls.
package com.intellij.codeInsight.daemon.impl.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.UncheckedIOException;

public class RenameFileFix implements LocalQuickFix {
  private final String newFileName;

  public RenameFileFix(@NotNull String newFileName) {
    this.newFileName = newFileName;
  }

  public @NotNull String getNewFileName() {
    return newFileName;
  }

  public @NotNull String getText() {
    return "Rename file to '" + newFileName + "'";
  }

  @Override
  public @NotNull String getName() {
    return getText();
  }

  @Override
  public @NotNull String getFamilyName() {
    return "Rename file";
  }

  /**
   * This stub renames without checking for a file of that name in the directory and throws on an
   * IOException; IntelliJ's fix checks first and shows the error.
   */
  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    if (element == null) {
      return;
    }
    PsiFile file = element instanceof PsiFile ? (PsiFile) element : element.getContainingFile();
    if (file == null) {
      return;
    }
    VirtualFile vFile = file.getVirtualFile();
    if (vFile != null) {
      try {
        vFile.rename(this, newFileName);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    } else {
      file.setName(newFileName);
    }
  }
}
