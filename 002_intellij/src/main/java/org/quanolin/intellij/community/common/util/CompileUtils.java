/*
 * Starts compilation of given files through the project's CompilerManager. The plain variant
 * compiles all files in one call. The forced variant handles each file separately: files whose
 * module has annotation processing enabled go through a make over a one-file scope, and the rest
 * go through a plain one-file compile. A shared callback publishes the compilation-status event
 * when a build is aborted.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.compiler.CompilerConfiguration;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.CompileStatusNotification;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.compiler.CompilerTopics;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CompileUtils {

    private CompileUtils() {}

    public static void runCompile(@NotNull Project project,
                                   @NotNull VirtualFile[] files,
                                   @Nullable CompileStatusNotification callback) {
        CompilerManager.getInstance(project).compile(files, callback);
    }

    /**
     * A separate build is started for each file, so the callback can fire once per file rather
     * than once overall.
     */
    public static void runCompileWithForcedAnnotationProcessing(
            @NotNull Project project,
            @NotNull VirtualFile[] files,
            @Nullable CompileStatusNotification callback) {
        CompilerManager compilerManager = CompilerManager.getInstance(project);

        for (VirtualFile file : files) {
            Module moduleForFile = ModuleUtilCore.findModuleForFile(file, project);
            // Files outside any module, or in modules without annotation processing, take the
            // plain compile branch.
            if (moduleForFile != null && isAnnotationProcessingEnabled(moduleForFile)) {
                CompileScope scope = compilerManager.createFilesCompileScope(new VirtualFile[]{file});
                // The callback may be null, so the make notification checks it before forwarding
                // the result.
                compilerManager.make(scope, (aborted, errors, warnings, compileContext) -> {
                    if (callback != null) {
                        callback.finished(aborted, errors, warnings, compileContext);
                    }
                });
            } else {
                compilerManager.compile(new VirtualFile[]{file}, callback);
            }
        }
    }

    private static boolean isAnnotationProcessingEnabled(Module module) {
        // The setting is read per module from the project's compiler configuration.
        return CompilerConfiguration.getInstance(module.getProject())
                .getAnnotationProcessingConfiguration(module).isEnabled();
    }

    /**
     * Only an aborted build publishes automakeCompilationFinished with its error and warning
     * counts; a finished build does nothing here.
     */
    public static final CompileStatusNotification SIMPLE_LOG_CALLBACK = (aborted, errors, warnings, context) -> {
        if (aborted) {
            context.getProject().getMessageBus()
                    .syncPublisher(CompilerTopics.COMPILATION_STATUS)
                    .automakeCompilationFinished(errors, warnings, context);
        }
    };
}
