// Stand-in for IntelliJ IDEA: the application's list of open projects, written from the plugin's calls.
package com.intellij.openapi.project;

import standin.ide.StandInProject;

public class ProjectManager {

    private static final ProjectManager INSTANCE = new ProjectManager();

    public static ProjectManager getInstance() {
        return INSTANCE;
    }

    /** The projects the stand-in IDE has opened. */
    public Project[] getOpenProjects() {
        return StandInProject.openProjects().stream().map(StandInProject::getProject).toArray(Project[]::new);
    }
}
