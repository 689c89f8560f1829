// Stand-in for IntelliJ IDEA: thrown when texts are too big to diff (the core jar lacks this class, which its DocumentImpl needs to edit documents).
package com.intellij.util.diff;

public class FilesTooBigForDiffException extends Exception {
    public FilesTooBigForDiffException() {
        super("Files too big to diff");
    }
}
