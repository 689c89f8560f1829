// Stand-in for IntelliJ IDEA: registers the JSON and SQL languages (file types, parsers, string manipulator).
package standin.ide.services;

import com.intellij.json.JsonFileType;
import com.intellij.json.JsonLanguage;
import com.intellij.json.JsonParserDefinition;
import com.intellij.json.psi.impl.JsonStringLiteralImpl;
import com.intellij.json.psi.impl.JsonStringLiteralManipulator;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.mock.MockApplication;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.psi.ElementManipulators;
import com.intellij.sql.SqlFileType;
import com.intellij.sql.psi.SqlLanguage;
import com.intellij.sql.psi.impl.SqlParserDefinition;

import java.lang.reflect.Method;

public final class JsonServices {
  private JsonServices() {
  }

  public static void registerApplication(MockApplication app, Disposable parent) {
    registerFileType(JsonFileType.INSTANCE, JsonFileType.DEFAULT_EXTENSION);
    registerFileType(SqlFileType.INSTANCE, SqlFileType.INSTANCE.getDefaultExtension());
    LanguageParserDefinitions.INSTANCE.addExplicitExtension(JsonLanguage.INSTANCE, new JsonParserDefinition(), parent);
    LanguageParserDefinitions.INSTANCE.addExplicitExtension(SqlLanguage.INSTANCE, new SqlParserDefinition(), parent);
    ElementManipulators.INSTANCE.addExplicitExtension(JsonStringLiteralImpl.class, new JsonStringLiteralManipulator(), parent);
  }

  public static void registerProject(MockProject project, Disposable parent) {
  }

  /** The core's file type registry (CoreFileTypeRegistry, or any registry with the same method) learns the extension. */
  private static void registerFileType(FileType fileType, String extension) {
    FileTypeRegistry registry = FileTypeRegistry.getInstance();
    try {
      // getMethod finds only a public registerFileType(FileType, String) on the registry's runtime
      // class; without one, the NoSuchMethodException becomes the IllegalStateException below and
      // application setup stops.
      Method register = registry.getClass().getMethod("registerFileType", FileType.class, String.class);
      register.invoke(registry, fileType, extension);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot register file type " + fileType.getName() + " in " + registry.getClass(), e);
    }
  }
}
