// Stand-in for IntelliJ IDEA: registers the services of the inspections/completion/line markers/injection/server area.
package standin.ide.services;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.mock.MockApplication;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.core.CoreFileTypeRegistry;
import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.psi.impl.smartPointers.SmartPointerAnchorProvider;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.ElementManipulator;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.impl.source.resolve.reference.impl.manipulators.StringLiteralManipulator;
import com.intellij.psi.impl.source.tree.java.PsiLiteralExpressionImpl;
import standin.ide.StandInInjectedLanguageManager;
import standin.ide.ext.Contributors;
import standin.ide.ext.EqlLanguage;
import standin.ide.ext.Injections;
import standin.ide.ext.InspectionManagerImpl;

public final class ExtServices {
  private ExtServices() {
  }

  public static void registerApplication(MockApplication app, Disposable parent) {
    // reference contributors registered by standin.ide.ext.Contributors are read through these extension points
    Contributors.ensureExtensionPoints();
    // smart pointers (used to tie an injected file to its host, and by lookup items) read this extension point
    if (!app.getExtensionArea().hasExtensionPoint(SmartPointerAnchorProvider.EP_NAME.getName())) {
      CoreApplicationEnvironment.registerApplicationExtensionPoint(SmartPointerAnchorProvider.EP_NAME, SmartPointerAnchorProvider.class);
    }

    // the "EQL" language asked for by id by the @SearchParameter injector, with a one-token parser
    EqlLanguage.EqlParserDefinition eqlParser = new EqlLanguage.EqlParserDefinition();
    LanguageParserDefinitions.INSTANCE.addExplicitExtension(EqlLanguage.INSTANCE, eqlParser);
    Disposer.register(parent, () -> LanguageParserDefinitions.INSTANCE.removeExplicitExtension(EqlLanguage.INSTANCE, eqlParser));
    if (FileTypeRegistry.getInstance() instanceof CoreFileTypeRegistry registry
        && registry.findFileTypeByName(EqlLanguage.EqlFileType.INSTANCE.getName()) == null) {
      registry.registerFileType(EqlLanguage.EqlFileType.INSTANCE, "eql");
    }

    // Java string literals need a manipulator for the value range of their references (and injections)
    if (ElementManipulators.INSTANCE.forClass(PsiLiteralExpressionImpl.class) == null) {
      ElementManipulator<?> manipulator = new StringLiteralManipulator();
      ElementManipulators.INSTANCE.addExplicitExtension(PsiLiteralExpressionImpl.class, manipulator);
      Disposer.register(parent, () -> ElementManipulators.INSTANCE.removeExplicitExtension(PsiLiteralExpressionImpl.class, manipulator));
    }
  }

  public static void registerProject(MockProject project, Disposable parent) {
    project.registerService(InspectionManager.class, new InspectionManagerImpl(project));
    // the core's InjectedLanguageManager asks standin.ide.ext.Injections for the injections of a host
    if (project.getService(InjectedLanguageManager.class) instanceof StandInInjectedLanguageManager manager) {
      manager.addInjectionComputer(Injections::injectedPsiFiles);
    }
  }
}
