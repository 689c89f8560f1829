// Stand-in for IntelliJ IDEA: shadow of the jar's DumbService (all its members rewritten in Java, Companion and
// DumbModeListener included) plus showDumbModeNotification, written from the plugin's calls.
package com.intellij.openapi.project;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.util.messages.Topic;
import standin.ide.ui.Shown;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Tells whether the project is indexing ("dumb") and runs things once it is not. */
public abstract class DumbService {

  public static final Companion Companion = new Companion();

  public static final Topic<DumbModeListener> DUMB_MODE = new Topic<>("dumb mode", DumbModeListener.class);

  public DumbService() {
  }

  public abstract boolean isDumb();

  public abstract void waitForSmartMode();

  public abstract void completeJustSubmittedTasks();

  public abstract Project getProject();

  public abstract boolean isAlternativeResolveEnabled();

  /** Runs the runnable in a read action at a moment the project is not dumb, waiting for that if needed. */
  public final void runReadActionInSmartMode(Runnable runnable) {
    Application app = ApplicationManager.getApplication();
    if (app.isReadAccessAllowed() && !isDumb()) {
      runnable.run();
      return;
    }
    while (true) {
      waitForSmartMode();
      Boolean done = app.runReadAction((Computable<Boolean>) () -> {
        if (isDumb()) return false;
        runnable.run();
        return true;
      });
      if (done) return;
    }
  }

  /** All the given objects, or in dumb mode only those that are dumb-aware. */
  public final <T> List<T> filterByDumbAwareness(T[] array) {
    return filterByDumbAwareness(Arrays.asList(array));
  }

  public final <T> List<T> filterByDumbAwareness(Collection<? extends T> collection) {
    boolean dumb = isDumb();
    List<T> result = new ArrayList<>(collection.size());
    for (T element : collection) {
      if (!dumb || isDumbAware(element)) result.add(element);
    }
    return result;
  }

  /** Tells the user that an action is not available while indexing (recorded as a balloon). */
  public void showDumbModeNotification(String message) {
    Shown.record(Shown.Kind.BALLOON, "Dumb mode", message);
  }

  public static boolean isDumb(Project project) {
    return Companion.isDumb(project);
  }

  public static DumbService getInstance(Project project) {
    return Companion.getInstance(project);
  }

  public static boolean isDumbAware(Object o) {
    return Companion.isDumbAware(o);
  }

  /** The jar's Kotlin callers reach the static members through this object. */
  public static final class Companion {
    private Companion() {
    }

    public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
      this();
    }

    public boolean isDumb(Project project) {
      return !project.isDefault() && getInstance(project).isDumb();
    }

    public DumbService getInstance(Project project) {
      return project.getService(DumbService.class);
    }

    public boolean isDumbAware(Object o) {
      if (o instanceof PossiblyDumbAware) return ((PossiblyDumbAware) o).isDumbAware();
      return o instanceof DumbAware;
    }
  }

  public interface DumbModeListener {
  }
}
