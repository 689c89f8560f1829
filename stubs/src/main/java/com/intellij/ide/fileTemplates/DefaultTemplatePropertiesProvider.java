// Stand-in for IntelliJ IDEA: extension that adds template variables for a target directory, written from the plugin's calls.
package com.intellij.ide.fileTemplates;

import com.intellij.psi.PsiDirectory;

import java.util.Properties;

public interface DefaultTemplatePropertiesProvider {
    void fillProperties(PsiDirectory directory, Properties props);
}
