// Stand-in for IntelliJ IDEA: base of refactorings (find usages, then perform), written from the plugin's calls.
package com.intellij.refactoring;

import com.intellij.openapi.application.ApplicationManager;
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
        standin.ide.Commands.run(myProject, getCommandName(), perform);
    }
}
