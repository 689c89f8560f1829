// Stand-in for IntelliJ IDEA: registers the Java-patterns area's services: the service behind Query.filtering,
// and the core's own class-supers service, which PsiMethod.findSuperMethods (PsiMethodPattern.definedInClass) needs.
package standin.ide.services;

import com.intellij.mock.MockApplication;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.psi.impl.JavaClassSupersImpl;
import com.intellij.psi.util.JavaClassSupers;
import com.intellij.util.StandInQueries;

public final class PatternServices {

  private PatternServices() {
  }

  public static void registerApplication(MockApplication app, Disposable parent) {
    if (app.getPicoContainer().getComponentAdapter(JavaClassSupers.class.getName()) == null
        && app.getPicoContainer().getComponentAdapter(JavaClassSupers.class) == null) {
      app.registerService(JavaClassSupers.class, new JavaClassSupersImpl());
    }
    StandInQueries.register(app);
  }

  public static void registerProject(MockProject project, Disposable parent) {
  }
}
