// Stand-in for IntelliJ IDEA: the project's template manager; starting a template expands it at the editor's caret at once.
package standin.ide.templates;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateEditingListener;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import standin.ide.Commands;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;
import standin.ide.services.TemplateServices;

import java.util.Map;

public class TemplateManagerImpl extends TemplateManager {
    private final Project project;

    public TemplateManagerImpl(Project project) {
        this.project = project;
    }

    @Override
    public Template createTemplate(String key, String group) {
        return new TemplateImpl(key, group);
    }

    @Override
    public Template createTemplate(String key, String group, String text) {
        return new TemplateImpl(key, text, group);
    }

    @Override
    public void startTemplate(Editor editor, Template template) {
        startTemplate(editor, template, true, null, null);
    }

    @Override
    public void startTemplate(Editor editor, Template template, @Nullable TemplateEditingListener listener) {
        startTemplate(editor, template, true, null, listener);
    }

    @Override
    public void startTemplate(Editor editor, Template template, boolean inSeparateCommand,
                              @Nullable Map<String, String> predefinedVarValues, @Nullable TemplateEditingListener listener) {
        if (editor == null) throw new IllegalArgumentException("startTemplate needs an editor");
        Runnable run = () -> {
            TemplateExpander.Expansion e = TemplateExpander.expand(project, editor.getDocument(),
                    editor.getCaretModel().getOffset(), template, predefinedVarValues, editor);
            TemplateServices.record(e.toString());
            TemplateServices.EXPANSIONS.add(e);
            // The listener hears the finish at once, with brokenOff false. In IntelliJ,
            // templateFinished fires only after the user leaves the last segment or the template
            // is cancelled.
            if (listener != null) listener.templateFinished(template, false);
        };
        if (inSeparateCommand) {
            Commands.run(project, template.getKey(), run);
        } else {
            run.run();
        }
    }

    @Override
    public @Nullable Template getActiveTemplate(Editor editor) {
        // expansion finishes at once: no template stays active in an editor
        return null;
    }
}
