// Stand-in for IntelliJ IDEA: compiler output paths, written from the plugin's calls.
package com.intellij.openapi.compiler;

import com.intellij.compiler.CompilerConfiguration;
import com.intellij.compiler.CompilerConfigurationImpl;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;

public class CompilerPaths {
    /**
     * The annotation processors' generated-sources folder of the module: the profile's folder
     * name under the module's first content root (like a Maven project's
     * target/generated-sources/annotations); null without a content root.
     */
    public static String getAnnotationProcessorsGenerationPath(Module module, boolean forTests) {
        if (module == null) return null;
        ModuleRootManager roots = ModuleRootManager.getInstance(module);
        ContentEntry[] entries = roots == null ? new ContentEntry[0] : roots.getContentEntries();
        if (entries.length == 0 || entries[0].getFile() == null) return null;
        VirtualFile content = entries[0].getFile();
        CompilerConfiguration config = CompilerConfiguration.getInstance(module.getProject());
        String dir = config instanceof CompilerConfigurationImpl
                ? ((CompilerConfigurationImpl) config).getGeneratedSourcesDirectoryName(module, forTests)
                : (forTests ? "target/generated-test-sources/test-annotations" : "target/generated-sources/annotations");
        return content.getPath() + "/" + dir;
    }
}
