// Stand-in for IntelliJ IDEA: base of the JPS project model elements, written from the plugin's needs.
package org.jetbrains.jps.model;

public interface JpsElement {
}
