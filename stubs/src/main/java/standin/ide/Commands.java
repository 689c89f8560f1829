// Stand-in for IntelliJ IDEA: runs an action as one command (the unit of undo), as the IDE's actions do, written from the stand-in's needs.
package standin.ide;

import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.Project;

public final class Commands {
    private Commands() {
    }

    /**
     * Runs the action as one command (directly when no command processor is registered). A failure inside it is
     * rethrown here, not left to the command processor's log.
     */
    public static void run(Project project, String name, Runnable action) {
        CommandProcessor processor;
        try {
            processor = CommandProcessor.getInstance();
        } catch (RuntimeException e) {
            processor = null; // no command processor registered
        }
        if (processor == null) {
            action.run();
            return;
        }
        Throwable[] failure = new Throwable[1];
        processor.executeCommand(project, () -> {
            try {
                action.run();
            } catch (RuntimeException | Error e) {
                failure[0] = e;
            }
        }, name, null);
        if (failure[0] instanceof Error e) throw e;
        if (failure[0] != null) throw (RuntimeException) failure[0];
    }
}
