// Stand-in for IntelliJ IDEA: the project's root manager; counts root changes, written from the plugin's calls.
package standin.ide;

import com.intellij.openapi.roots.ProjectRootManager;

import java.util.concurrent.atomic.AtomicLong;

public class StandInProjectRootManager extends ProjectRootManager {
    private final AtomicLong count = new AtomicLong();

    public void rootsChanged() {
        count.incrementAndGet();
    }

    @Override
    public long getModificationCount() {
        return count.get();
    }
}
