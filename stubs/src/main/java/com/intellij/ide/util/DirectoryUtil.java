// Stand-in for IntelliJ IDEA: directory creation through PSI, written from the plugin's calls.
package com.intellij.ide.util;

import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.util.IncorrectOperationException;

import java.io.File;

public final class DirectoryUtil {

  private DirectoryUtil() {
  }

  /**
   * The PSI directory for an absolute path with '/' separators, creating the missing directories
   * (call it inside a write action). Null when no part of the path exists.
   */
  public static PsiDirectory mkdirs(PsiManager manager, String path) {
    String normalized = path.replace('\\', '/');
    while (normalized.length() > 1 && normalized.endsWith("/")) {
      normalized = normalized.substring(0, normalized.length() - 1);
    }
    // the deepest folder of the path that exists already
    String existing = normalized;
    VirtualFile file = StandardFileSystems.local().findFileByPath(existing);
    while (file == null) {
      int slash = existing.lastIndexOf('/');
      if (slash < 0) return null;
      existing = slash == 0 ? "/" : existing.substring(0, slash);
      file = StandardFileSystems.local().findFileByPath(existing);
      if (slash == 0 && file == null) return null;
    }
    PsiDirectory directory = manager.findDirectory(file);
    if (directory == null) return null;
    for (String name : normalized.substring(existing.length()).split("/")) {
      if (name.isEmpty()) continue;
      directory = findOrCreateSubdirectory(directory, name);
    }
    return directory;
  }

  /**
   * The named subdirectory, created when missing: through PSI when the file system is writable;
   * the core's local file system is read-only, so there the folder is made on disk and looked up again.
   */
  static PsiDirectory findOrCreateSubdirectory(PsiDirectory parent, String name) {
    PsiDirectory sub = parent.findSubdirectory(name);
    if (sub != null) return sub;
    VirtualFile parentFile = parent.getVirtualFile();
    if (parentFile.isWritable()) return parent.createSubdirectory(name);
    File io = new File(parentFile.getPath(), name);
    if (!io.isDirectory() && !io.mkdir()) {
      throw new IncorrectOperationException("Cannot create directory " + io);
    }
    VirtualFile created = parentFile.getFileSystem().refreshAndFindFileByPath(io.getPath().replace('\\', '/'));
    PsiDirectory result = created == null ? null : parent.getManager().findDirectory(created);
    if (result == null) throw new IncorrectOperationException("Cannot find created directory " + io);
    return result;
  }
}
