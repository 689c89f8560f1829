// Stand-in for IntelliJ IDEA: the application of the stand-in IDE, the core's MockApplication whose invokeLater runs.
package standin.ide;

import com.intellij.mock.MockApplication;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The core's application drops what is passed to invokeLater. The stand-in has one thread and no event queue,
 * so the runnable runs at once (the IDE would run it soon after, on the event thread), unless it has expired.
 */
public class StandInApplication extends MockApplication {

    public StandInApplication(@NotNull Disposable parentDisposable) {
        super(parentDisposable);
        // The core's application is in unit-test mode, which turns on the test-only checks of the platform (e.g.
        // CachedValueLeakChecker: a cached value provider holding PSI fails with an AssertionError). The user's IDE
        // runs none of them; the stress-test flag (no setter in the core) is their common off switch.
        try {
            java.lang.reflect.Field f = com.intellij.openapi.application.ex.ApplicationManagerEx.class.getDeclaredField("inStressTest");
            f.setAccessible(true);
            f.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void invokeLater(@NotNull Runnable runnable) {
        runnable.run();
    }

    @Override
    public void invokeLater(@NotNull Runnable runnable, @NotNull Condition<?> expired) {
        invokeLater(runnable, ModalityState.defaultModalityState(), expired);
    }

    @Override
    public void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state) {
        runnable.run();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state, @NotNull Condition<?> expired) {
        if (!((Condition<Object>) expired).value(null)) runnable.run();
    }

    /**
     * The core's application returns false without running the process. The IDE runs it under a modal
     * progress window; here it runs at once, on this thread, under an indicator of its own. False when canceled.
     */
    @Override
    public boolean runProcessWithProgressSynchronously(@NotNull Runnable process, @NotNull String progressTitle,
                                                       boolean canBeCanceled, boolean shouldShowModalWindow,
                                                       @Nullable Project project, @Nullable JComponent parentComponent,
                                                       @Nullable String cancelText) {
        try {
            ProgressManager.getInstance().runProcess(process, new EmptyProgressIndicator());
            return true;
        } catch (ProcessCanceledException e) {
            return false;
        }
    }
}
