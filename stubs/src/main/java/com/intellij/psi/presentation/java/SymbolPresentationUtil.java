// Stand-in for IntelliJ IDEA: texts that present a PSI symbol in lists and documentation, written from the plugin's calls.
package com.intellij.psi.presentation.java;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiNamedElement;

public final class SymbolPresentationUtil {

  private SymbolPresentationUtil() {
  }

  /** The element's name, else its text. */
  public static String getSymbolPresentableText(PsiElement element) {
    if (element instanceof PsiNamedElement) {
      String name = ((PsiNamedElement) element).getName();
      if (name != null) return name;
    }
    return element.getText();
  }

  /** Where the element lives: its class for a member, its package for a top-level class, else its file's name. */
  public static String getSymbolContainerText(PsiElement element) {
    if (element instanceof PsiMember) {
      PsiClass containingClass = ((PsiMember) element).getContainingClass();
      if (containingClass != null) {
        String name = containingClass.getQualifiedName();
        return name != null ? name : containingClass.getName();
      }
      if (element instanceof PsiClass && element.getContainingFile() instanceof PsiJavaFile) {
        return ((PsiJavaFile) element.getContainingFile()).getPackageName();
      }
    }
    PsiFile file = element.getContainingFile();
    return file == null || file == element ? null : file.getName();
  }

  /** The file's path, relative to the project's base folder when it lies inside it. */
  public static String getFilePathPresentation(PsiFile file) {
    VirtualFile virtualFile = file.getOriginalFile().getVirtualFile();
    if (virtualFile == null) return file.getName();
    String path = virtualFile.getPresentableUrl();
    String base = file.getProject().getBasePath();
    if (base != null) {
      String prefix = base.replace('\\', '/');
      String unixPath = virtualFile.getPath();
      if (unixPath.startsWith(prefix + "/")) return unixPath.substring(prefix.length() + 1);
    }
    return path;
  }
}
