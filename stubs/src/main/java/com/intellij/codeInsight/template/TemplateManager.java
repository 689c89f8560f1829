// Stand-in for IntelliJ IDEA: creates live templates and starts (expands) them in an editor, written from the plugin's calls.
package com.intellij.codeInsight.template;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

public abstract class TemplateManager {
    public static TemplateManager getInstance(Project project) {
        return project.getService(TemplateManager.class);
    }

    public abstract Template createTemplate(String key, String group);

    public abstract Template createTemplate(String key, String group, String text);

    public abstract void startTemplate(Editor editor, Template template);

    public abstract void startTemplate(Editor editor, Template template, @Nullable TemplateEditingListener listener);

    public abstract void startTemplate(Editor editor, Template template, boolean inSeparateCommand,
                                       @Nullable Map<String, String> predefinedVarValues, @Nullable TemplateEditingListener listener);

    /** The template being edited in the editor; expansion here completes at once, so usually null. */
    public abstract @Nullable Template getActiveTemplate(Editor editor);
}
