// Stand-in for IntelliJ IDEA: walks a module's dependencies (here: its libraries), written from the plugin's calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.roots.libraries.Library;
import com.intellij.util.Processor;

public abstract class OrderEnumerator {
    public abstract OrderEnumerator librariesOnly();

    public abstract void forEachLibrary(Processor<? super Library> processor);
}
