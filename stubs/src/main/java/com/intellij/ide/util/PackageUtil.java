// Stand-in for IntelliJ IDEA: finding or creating the directory of a Java package, written from the plugin's calls.
package com.intellij.ide.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiPackage;

public final class PackageUtil {

  private PackageUtil() {
  }

  /**
   * The directory of {@code packageName} under {@code baseDir}, creating the missing package folders
   * in a write action. The package of {@code baseDir} comes from the module source root it lies in
   * (outside any, it counts as a root itself). Without a base folder: the first existing directory
   * of the package in the module, or null. The stand-in never asks the user, so
   * {@code askUserToCreate} has no effect.
   */
  public static PsiDirectory findOrCreateDirectoryForPackage(Module module, String packageName, PsiDirectory baseDir,
                                                             boolean askUserToCreate) {
    if (baseDir == null) {
      PsiPackage psiPackage = JavaPsiFacade.getInstance(module.getProject()).findPackage(packageName);
      if (psiPackage == null) return null;
      PsiDirectory[] directories = psiPackage.getDirectories(module.getModuleScope());
      return directories.length == 0 ? null : directories[0];
    }
    String baseName = packageOf(module, baseDir.getVirtualFile());
    String rest;
    if (baseName.isEmpty()) {
      rest = packageName;
    }
    else if (packageName.equals(baseName)) {
      return baseDir;
    }
    else if (packageName.startsWith(baseName + ".")) {
      rest = packageName.substring(baseName.length() + 1);
    }
    else {
      return null;
    }
    return ApplicationManager.getApplication().runWriteAction((Computable<PsiDirectory>) () -> {
      PsiDirectory directory = baseDir;
      for (String name : rest.split("\\.")) {
        if (!name.isEmpty()) directory = DirectoryUtil.findOrCreateSubdirectory(directory, name);
      }
      return directory;
    });
  }

  private static String packageOf(Module module, VirtualFile dir) {
    ModuleRootManager roots = module == null ? null : ModuleRootManager.getInstance(module);
    if (roots == null) return "";
    for (VirtualFile root : roots.getSourceRoots(true)) {
      String relative = VfsUtilCore.getRelativePath(dir, root, '.');
      if (relative != null) return relative;
    }
    return "";
  }
}
