// Stand-in for IntelliJ IDEA: gives the file templates read from the plugin's fileTemplates/ resources, written from the plugin's calls.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

import java.util.Properties;

public abstract class FileTemplateManager {
    public static final String INTERNAL_TEMPLATES_CATEGORY = "Internal";
    public static final String J2EE_TEMPLATES_CATEGORY = "J2EE";

    public static FileTemplateManager getInstance(Project project) {
        return project.getService(FileTemplateManager.class);
    }

    /** Template {@code fileTemplates/j2ee/<name>.<ext>.ft}; throws when there is none. */
    public abstract FileTemplate getJ2eeTemplate(String templateName);

    /** Template {@code fileTemplates/internal/<name>.<ext>.ft}; throws when there is none. */
    public abstract FileTemplate getInternalTemplate(String templateName);

    public abstract @Nullable FileTemplate findInternalTemplate(String templateName);

    /** A template of the default category ({@code fileTemplates/<name>.<ext>.ft}), or null. */
    public abstract @Nullable FileTemplate getTemplate(String templateName);

    /** Variables every template gets (USER, DATE, TIME, YEAR, ... PROJECT_NAME). */
    public abstract Properties getDefaultProperties();
}
