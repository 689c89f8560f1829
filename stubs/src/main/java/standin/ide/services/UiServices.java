// Stand-in for IntelliJ IDEA: registers the actions/editor/UI area's services (editors, undo, data contexts,
// popups, windows, class chooser, VCS facade, PSI navigation).
package standin.ide.services;

import com.intellij.codeInsight.actions.VcsFacade;
import com.intellij.ide.DataManager;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.ide.util.TreeClassChooserFactory;
import com.intellij.mock.MockApplication;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.popup.PopupFactoryImpl;
import standin.ide.ui.ClassChooser;
import standin.ide.ui.DataManagerImpl;
import standin.ide.ui.FileEditorManagerImpl;
import standin.ide.ui.NavigationSupport;
import standin.ide.ui.UndoManagerImpl;

public final class UiServices {
  private UiServices() {
  }

  public static void registerApplication(MockApplication app, Disposable parent) {
    app.registerService(DataManager.class, new DataManagerImpl());
    app.registerService(JBPopupFactory.class, new PopupFactoryImpl());
    // WindowManager is built directly with new here, which IntelliJ's own WindowManager, an
    // abstract class, does not allow.
    app.registerService(WindowManager.class, new WindowManager());
    app.registerService(VcsFacade.class, new VcsFacade());
    if (!app.hasComponent(PsiNavigationSupport.class)) {
      app.registerService(PsiNavigationSupport.class, new NavigationSupport());
    }
  }

  public static void registerProject(MockProject project, Disposable parent) {
    project.registerService(FileEditorManager.class, new FileEditorManagerImpl(project));
    project.registerService(UndoManager.class, new UndoManagerImpl(project));
    project.registerService(TreeClassChooserFactory.class, new ClassChooser.Factory(project));
  }
}
