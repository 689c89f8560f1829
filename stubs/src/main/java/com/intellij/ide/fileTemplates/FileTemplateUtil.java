// Stand-in for IntelliJ IDEA: creates files from file templates (fills the variables, merges with Velocity, runs the handler), written from the plugin's calls.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPackage;
import org.jetbrains.annotations.Nullable;
import standin.ide.services.TemplateServices;
import standin.ide.templates.DefaultCreateFromTemplateHandler;
import standin.ide.templates.VelocityMerger;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class FileTemplateUtil {
    private FileTemplateUtil() {
    }

    public static PsiElement createFromTemplate(FileTemplate template, @Nullable String fileName, @Nullable Properties props,
                                                PsiDirectory directory) throws Exception {
        Map<String, Object> map = new HashMap<>();
        if (props != null) {
            for (String name : props.stringPropertyNames()) map.put(name, props.getProperty(name));
        }
        return createFromTemplate(template, fileName, map, directory);
    }

    /**
     * Variables: the manager's defaults, then the directory's (PACKAGE_NAME and the registered
     * DefaultTemplatePropertiesProviders), then the given ones; NAME is the file name as typed when not given.
     */
    public static PsiElement createFromTemplate(FileTemplate template, @Nullable String fileName, @Nullable Map<String, Object> props,
                                                PsiDirectory directory) throws Exception {
        Project project = directory.getProject();
        Map<String, Object> map = new HashMap<>();
        FileTemplateManager manager = FileTemplateManager.getInstance(project);
        if (manager != null) {
            Properties defaults = manager.getDefaultProperties();
            for (String name : defaults.stringPropertyNames()) map.put(name, defaults.getProperty(name));
        }
        Properties dirProps = new Properties();
        fillDefaultProperties(dirProps, directory);
        for (String name : dirProps.stringPropertyNames()) map.put(name, dirProps.getProperty(name));
        if (props != null) map.putAll(props);
        if (fileName != null && !map.containsKey("NAME")) map.put("NAME", fileName); // as typed
        CreateFromTemplateHandler handler = findHandler(template);
        handler.prepareProperties(map);
        String text = VelocityMerger.merge(template.getText(), map);
        ThrowableComputable<PsiElement, Exception> create =
                () -> handler.createFromTemplate(project, directory, fileName, template, text, map);
        // Unlike IntelliJ, this stub runs the handler in a plain write action and then writes a
        // line to TemplateServices naming the template and the created file's path, or its name
        // when the file has no virtual file.
        PsiElement result = ApplicationManager.getApplication().runWriteAction(create);
        PsiFile file = result == null ? null : result instanceof PsiFile ? (PsiFile) result : result.getContainingFile();
        TemplateServices.record("file created from template '" + template.getName() + "." + template.getExtension() + "': "
                + (file == null ? String.valueOf(result) : file.getVirtualFile() != null ? file.getVirtualFile().getPath() : file.getName()));
        return result;
    }

    /** Sets PACKAGE_NAME (the directory's Java package, when it has one) and runs the registered property providers. */
    public static void fillDefaultProperties(Properties props, PsiDirectory directory) {
        try {
            PsiPackage pkg = JavaDirectoryService.getInstance().getPackage(directory);
            if (pkg != null) props.setProperty("PACKAGE_NAME", pkg.getQualifiedName());
        } catch (RuntimeException ignored) {
            // no Java directory service: no PACKAGE_NAME
        }
        // Providers come from the TemplateServices list in this stub, where IntelliJ reads the
        // DefaultTemplatePropertiesProvider extension point.
        for (DefaultTemplatePropertiesProvider provider : TemplateServices.PROPERTY_PROVIDERS) {
            provider.fillProperties(directory, props);
        }
    }

    /** The first registered handler that handles the template, else the plain one. */
    public static CreateFromTemplateHandler findHandler(FileTemplate template) {
        // Handlers come from the TemplateServices list in this stub, not from IntelliJ's
        // CreateFromTemplateHandler extension point, so that list's order decides which matching
        // handler wins.
        for (CreateFromTemplateHandler h : TemplateServices.CREATE_HANDLERS) {
            if (h.handlesTemplate(template)) return h;
        }
        return new DefaultCreateFromTemplateHandler();
    }

    public static String mergeTemplate(Map<String, Object> attributes, String content, boolean useSystemLineSeparators) {
        String text = VelocityMerger.merge(content, attributes);
        return useSystemLineSeparators ? text.replace("\n", System.lineSeparator()) : text;
    }

    public static String mergeTemplate(Properties attributes, String content, boolean useSystemLineSeparators) {
        Map<String, Object> map = new HashMap<>();
        for (String name : attributes.stringPropertyNames()) map.put(name, attributes.getProperty(name));
        return mergeTemplate(map, content, useSystemLineSeparators);
    }
}
