// Stand-in for IntelliJ IDEA: factory of the JPS Java model elements, written from the plugin's calls.
package org.jetbrains.jps.model.java;

import com.intellij.openapi.application.ApplicationManager;

public abstract class JpsJavaExtensionService {
    public static JpsJavaExtensionService getInstance() {
        return ApplicationManager.getApplication().getService(JpsJavaExtensionService.class);
    }

    public JavaSourceRootProperties createSourceRootProperties(String packagePrefix) {
        return new JavaSourceRootProperties(packagePrefix, false);
    }
}
