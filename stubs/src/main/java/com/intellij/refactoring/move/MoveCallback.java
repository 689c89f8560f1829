// Stand-in for IntelliJ IDEA: called after a move refactoring completes, written from the plugin's calls.
package com.intellij.refactoring.move;

public interface MoveCallback {
    void refactoringCompleted();
}
