// Stand-in for IntelliJ IDEA: properties of a Java resource root, written from the plugin's needs.
package org.jetbrains.jps.model.java;

import org.jetbrains.jps.model.JpsElement;

public class JavaResourceRootProperties implements JpsElement {
}
