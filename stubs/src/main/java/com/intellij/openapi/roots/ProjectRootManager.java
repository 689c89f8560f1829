// Stand-in for IntelliJ IDEA: the project's root manager; its modification count changes with the roots, written from the plugin's calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;

public abstract class ProjectRootManager implements ModificationTracker {
    public static ProjectRootManager getInstance(Project project) {
        return project.getService(ProjectRootManager.class);
    }
}
