// Stand-in for IntelliJ IDEA: the project's template manager; starting a template expands it at the editor's caret at once.
package standin.ide.templates;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateEditingListener;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.openapi.command.CommandProcessor;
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
            if (listener != null) listener.templateFinished(template, false);
        };
        CommandProcessor processor = inSeparateCommand ? commandProcessor() : null;
        if (processor != null) {
            // a failure inside the command is rethrown here, not left to the command processor's log
            Throwable[] failure = new Throwable[1];
            processor.executeCommand(project, () -> {
                try {
                    run.run();
                } catch (RuntimeException | Error e) {
                    failure[0] = e;
                }
            }, template.getKey(), null);
            if (failure[0] instanceof Error) throw (Error) failure[0];
            if (failure[0] != null) throw (RuntimeException) failure[0];
        } else {
            run.run();
        }
    }

    private static @Nullable CommandProcessor commandProcessor() {
        try {
            return CommandProcessor.getInstance();
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public @Nullable Template getActiveTemplate(Editor editor) {
        // expansion finishes at once: no template stays active in an editor
        return null;
    }
}
