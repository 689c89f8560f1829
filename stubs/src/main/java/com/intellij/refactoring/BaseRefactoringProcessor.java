// Stand-in for IntelliJ IDEA: base of refactorings (find usages, then perform), written from the plugin's calls.
package com.intellij.refactoring;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.usageView.UsageInfo;

public abstract class BaseRefactoringProcessor implements Runnable {
    protected final Project myProject;

    protected BaseRefactoringProcessor(Project project) {
        this.myProject = project;
    }

    protected abstract UsageInfo[] findUsages();

    protected abstract void performRefactoring(UsageInfo[] usages);

    protected String getCommandName() {
        return getClass().getSimpleName();
    }

    /** Finds the usages and performs the refactoring in a write action (inside a command when a command processor exists). */
    @Override
    public void run() {
        UsageInfo[] usages = findUsages();
        Runnable perform = () -> ApplicationManager.getApplication().runWriteAction(() -> performRefactoring(usages));
        CommandProcessor processor = null;
        try {
            processor = CommandProcessor.getInstance();
        } catch (RuntimeException ignored) {
            // no command processor registered
        }
        if (processor != null) {
            // a failure inside the command is rethrown here, not left to the command processor's log
            Throwable[] failure = new Throwable[1];
            processor.executeCommand(myProject, () -> {
                try {
                    perform.run();
                } catch (RuntimeException | Error e) {
                    failure[0] = e;
                }
            }, getCommandName(), null);
            if (failure[0] instanceof Error) throw (Error) failure[0];
            if (failure[0] != null) throw (RuntimeException) failure[0];
        } else {
            perform.run();
        }
    }
}
