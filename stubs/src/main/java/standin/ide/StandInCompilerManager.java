// Stand-in for IntelliJ IDEA: the compiler front end. It does not build class files: a run counts the syntax errors
// of the Java files it covers, records itself in RUNS, and reports through the callback and the message bus.
package standin.ide;

import com.intellij.openapi.compiler.CompilationStatusListener;
import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.CompileStatusNotification;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.compiler.CompilerTopics;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Runs each compile or make on the calling thread: it counts syntax errors in the covered Java
 * files, records the run in RUNS, then notifies the message bus and the callback; unlike IntelliJ,
 * nothing is built in the background, no class files are written and warnings are always zero.
 */
public class StandInCompilerManager extends CompilerManager {
    /** One compile or make request. */
    public static final class Run {
        public final String kind;
        public final List<VirtualFile> files;
        public final int errors;

        Run(String kind, List<VirtualFile> files, int errors) {
            this.kind = kind;
            this.files = files;
            this.errors = errors;
        }

        @Override
        public String toString() {
            return kind + " " + files + " errors=" + errors;
        }
    }

    public static final List<Run> RUNS = Collections.synchronizedList(new ArrayList<>());

    private final Project project;

    public StandInCompilerManager(Project project) {
        this.project = project;
    }

    private static final class FilesScope extends UserDataHolderBase implements CompileScope {
        final List<VirtualFile> files;

        FilesScope(VirtualFile[] files) {
            this.files = new ArrayList<>(Arrays.asList(files));
        }
    }

    private final class Context extends UserDataHolderBase implements CompileContext {
        @Override
        public Project getProject() {
            return project;
        }
    }

    @Override
    public CompileScope createFilesCompileScope(VirtualFile[] files) {
        return new FilesScope(files);
    }

    @Override
    public void compile(VirtualFile[] files, CompileStatusNotification callback) {
        run("compile", Arrays.asList(files), callback);
    }

    @Override
    public void make(CompileScope scope, CompileStatusNotification callback) {
        // A scope that createFilesCompileScope did not make counts as no files here, unlike
        // IntelliJ, which builds whatever the scope covers.
        run("make", scope instanceof FilesScope ? ((FilesScope) scope).files : Collections.emptyList(), callback);
    }

    private void run(String kind, List<VirtualFile> files, CompileStatusNotification callback) {
        int errors = 0;
        PsiManager manager = PsiManager.getInstance(project);
        for (VirtualFile f : files) {
            PsiFile psi = f.isValid() ? manager.findFile(f) : null;
            if (psi instanceof PsiJavaFile) errors += PsiTreeUtil.findChildrenOfType(psi, PsiErrorElement.class).size();
        }
        RUNS.add(new Run(kind, new ArrayList<>(files), errors));
        Context context = new Context();
        project.getMessageBus().syncPublisher(CompilerTopics.COMPILATION_STATUS).compilationFinished(false, errors, 0, context);
        if (callback != null) callback.finished(false, errors, 0, context);
    }
}
