/*
 * Creates a missing widget file as a quick fix, from the JSON string literal that the reported
 * problem points at. applyFix finds that element's module and calls getWidgetTemplateData, which
 * picks a template from substrings of the name. It then calls getWidgetsRootDir to find where the
 * file goes, falling back to the element's own directory. The file is created as
 * "<name>.widget.json", and a live template starts when the template enables one. The fix is not
 * offered in batch mode, it shows an empty preview, and any exception during apply comes back out
 * as a RuntimeException.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.ide.fileTemplates.actions.CreateFromTemplateActionBase;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.tuple.Triple;
import org.quanolin.intellij.community.common.conf.JWidget;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WidgetUtil {

  public static final class CreateWidgetFix implements LocalQuickFix {

    /**
     * Picks the "widgets" directory found at most two levels above an existing widget file
     * (preferring a SecondLevelMenu widget), or that widget's own directory otherwise.
     */
    @Nullable
    private static PsiDirectory getWidgetsRootDir(@NotNull Project project, @NotNull Module module) {
      SearchScopeUtil
          .getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());

      List<JsonFile> allWidgetFiles = JWidget.getAllWidgetFiles(project, module);
      // Takes the first widget whose type is SecondLevelMenu, else the first widget of any type,
      // else null when the module has no widget files at all.
      JsonFile secondLevelMenu = allWidgetFiles.stream().filter(w -> "SecondLevelMenu".equals(JWidget.getWidgetType(w)))
          .findFirst().orElse(allWidgetFiles.stream().findFirst().orElse(null));
      PsiDirectory widgetExampleDir = secondLevelMenu != null ?
          secondLevelMenu.getContainingFile().getContainingDirectory() : null;
      PsiDirectory widgetDir = null;
      final var widgetsRootDirName = "widgets";
      // The checks run from nearest to farthest, so the closest directory named "widgets" wins;
      // for example, an example widget in widgets/menu/sub fails the first two tests and picks
      // widgets through its grandparent.
      if (widgetExampleDir != null && widgetsRootDirName.equals(widgetExampleDir.getName())) {
        widgetDir = widgetExampleDir;
      } else if (widgetExampleDir != null && widgetExampleDir.getParentDirectory() != null &&
          widgetsRootDirName.equals(widgetExampleDir.getParentDirectory().getName())) {
        widgetDir = widgetExampleDir.getParentDirectory();
      } else if (
          widgetExampleDir != null && widgetExampleDir.getParentDirectory() != null &&
          widgetExampleDir.getParentDirectory().getParentDirectory() != null && widgetsRootDirName.equals(
              widgetExampleDir.getParentDirectory().getParentDirectory().getName())) {
        widgetDir = widgetExampleDir.getParentDirectory().getParentDirectory();
      }
      // With no "widgets" ancestor within two levels, the example widget's own directory is used;
      // the result is null only when no widget file exists.
      widgetDir = widgetDir == null ? widgetExampleDir : widgetDir;
      return widgetDir;
    }

    @NotNull
    private static Triple<FileTemplate, String, Properties> getWidgetTemplateData(
        @NotNull Project project,
        @NotNull Module module, PsiElement widgetNamePsiElement) {
      // The descriptor element must be a JsonStringLiteral; any other element makes this cast
      // throw, which applyFix rethrows as a RuntimeException.
      String widgetName = JsonFacade.safeGetValue((JsonStringLiteral) widgetNamePsiElement);
      FileTemplate template;
      // Order matters when a name holds several keywords: "InfoForm" and "ListForm" both get the
      // form template, and "ListInfo" gets the info template.
      if (widgetName.contains("Form")) {
        template = FileTemplateManager
            .getInstance(project)
            .getJ2eeTemplate("PlatformFormWidget");
      } else if (widgetName.contains("Info")) {
        template = FileTemplateManager
            .getInstance(project)
            .getJ2eeTemplate("PlatformInfoWidget");
      } else if (widgetName.contains("List")) {
        template = FileTemplateManager
            .getInstance(project)
            .getJ2eeTemplate("PlatformListWidget");
      } else {
        template = FileTemplateManager
            .getInstance(project)
            .getJ2eeTemplate("PlatformFormWidget");
      }

      // No custom attributes are passed, so the template sees only the variables the platform
      // supplies itself.
      final var properties = new Properties();

      return Triple.of(template, widgetName, properties);
    }

    /**
     * Returning false keeps this fix out of batch and fix-all runs, so it is applied only one
     * problem at a time.
     */
    @Override
    public boolean availableInBatchMode() {
      return false;
    }

    @NotNull
    @Override
    public String getName() {
      return "Create widget";
    }

    @IntentionFamilyName
    @NotNull
    @Override
    public String getFamilyName() {
      return "Create widget";
    }

    @NotNull
    @Override
    public IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      return IntentionPreviewInfo.EMPTY;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      try {
        PsiElement widgetNamePsiElement = descriptor.getPsiElement();
        Module module = ModuleUtil.findModuleForPsiElement(widgetNamePsiElement);
        if (module == null) {
          return;
        }

        // The triple holds the template on the left, the widget name in the middle and the
        // properties on the right.
        var templateData = getWidgetTemplateData(project, module, widgetNamePsiElement);
        FileTemplate template = templateData.getLeft();
        Properties props = templateData.getRight();
        String widgetName = templateData.getMiddle();
        PsiDirectory widgetDir = getWidgetsRootDir(project, module);
        // With no widget file in the module, the new widget goes next to the file that names it.
        if (widgetDir == null) {
          widgetDir = widgetNamePsiElement.getContainingFile().getContainingDirectory();
        }
        // Both the widgets directory and the element's own directory are missing, so there is
        // nowhere to create the file.
        if (widgetDir == null) {
          return;
        }
        // For a name of "UserForm" this creates UserForm.widget.json in the chosen directory.
        PsiElement file = FileTemplateUtil.createFromTemplate(template, widgetName + ".widget.json", props, widgetDir);
        // The live template starts only when a template was found, it enables live editing, and
        // the created element is a file.
        if (template != null && template.isLiveTemplateEnabled() && file instanceof PsiFile) {
          CreateFromTemplateActionBase.startLiveTemplate((PsiFile) file);
        }
      } catch (

          Exception e) {
        // Wraps checked exceptions from template creation so they can leave applyFix, whose
        // signature declares none.
        throw new RuntimeException(e);
      }
    }
  }
}
