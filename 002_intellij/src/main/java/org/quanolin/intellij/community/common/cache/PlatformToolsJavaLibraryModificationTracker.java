package org.quanolin.intellij.community.common.cache;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Project service whose count goes up whenever a Java library file (a jar or a compiled class)
 * changes on disk, for example when a snapshot of the platform is rebuilt in place. Caches of
 * platform library lookups list it next to ProjectRootManager, which covers added or removed
 * libraries but not a jar whose content changed.
 */
public final class PlatformToolsJavaLibraryModificationTracker extends SimpleModificationTracker implements Disposable {

  private static final String JAR_EXTENSION = "jar";
  private static final String CLASS_EXTENSION = "class";

  public PlatformToolsJavaLibraryModificationTracker(@NotNull Project project) {
    // The connection lives as long as this service, which the project disposes on close.
    project.getMessageBus().connect(this).subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
      @Override
      public void after(@NotNull List<? extends VFileEvent> events) {
        // One batch of events bumps the count at most once.
        if (events.stream().anyMatch(e -> isJavaLibraryFile(e.getFile()))) {
          incModificationCount();
        }
      }
    });
  }

  /**
   * A file counts when it is a jar or a class file; a class inside a jar is a class file too.
   */
  private static boolean isJavaLibraryFile(@Nullable VirtualFile file) {
    if (file == null) {
      return false;
    }
    String extension = file.getExtension();
    return JAR_EXTENSION.equalsIgnoreCase(extension) || CLASS_EXTENSION.equalsIgnoreCase(extension);
  }

  @Override
  public void dispose() {
  }
}
