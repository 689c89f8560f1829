// Stand-in for IntelliJ IDEA: URLs under which the built-in web server serves a project file, written from the plugin's calls.
package org.jetbrains.builtInWebServer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Url;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import standin.ide.StandInProject;
import standin.ide.ext.BuiltInServer;
import standin.ide.ext.SimpleUrl;

import java.util.Collections;
import java.util.List;

public final class BuiltInWebBrowserUrlProviderKt {
  private BuiltInWebBrowserUrlProviderKt() {
  }

  /**
   * A file inside the project's base directory is served as http://localhost:PORT/PROJECT_NAME/RELATIVE_PATH
   * (the authority is currentAuthority when given); files outside the project are not served.
   */
  public static @NotNull List<Url> getBuiltInServerUrls(@Nullable VirtualFile file, @NotNull Project project,
                                                        @Nullable String currentAuthority) {
    if (file == null) {
      return Collections.emptyList();
    }
    String basePath = project.getBasePath();
    String projectName = project.getName();
    StandInProject standIn = StandInProject.of(project);
    if (basePath == null && standIn != null) {
      basePath = standIn.getFolder().toString().replace('\\', '/');
    }
    if ((projectName == null || projectName.isEmpty()) && standIn != null) {
      projectName = standIn.getFolder().getFileName().toString();
    }
    String filePath = file.getPath();
    if (basePath == null) {
      return Collections.emptyList();
    }
    String base = basePath.endsWith("/") ? basePath : basePath + "/";
    if (!filePath.startsWith(base)) {
      return Collections.emptyList();
    }
    String relative = filePath.substring(base.length());
    String authority = currentAuthority != null ? currentAuthority : "localhost:" + BuiltInServer.PORT;
    return List.of(new SimpleUrl("http", authority, "/" + projectName + "/" + relative, null));
  }
}
