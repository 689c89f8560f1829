/*
 * Fills default file-template properties for a target directory by delegating to
 * PlatfromJavaTemplateUtil. That call adds PLATFORM_PACKAGE_NAME only when the directory belongs
 * to a module.
 */
package org.quanolin.intellij.community.fileTemplate;

import com.intellij.ide.fileTemplates.DefaultTemplatePropertiesProvider;
import com.intellij.psi.PsiDirectory;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class TemplatePlatformPackagePropertyProvider implements DefaultTemplatePropertiesProvider {

  @Override
  public void fillProperties(@NotNull PsiDirectory directory, @NotNull Properties props) {
    PlatfromJavaTemplateUtil.setPlatformPackageNameAttribute(props, directory);
  }

}
