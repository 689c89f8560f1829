// Stand-in for IntelliJ IDEA: base class of documentation providers, written from the plugin's calls.
package com.intellij.lang.documentation;

public abstract class AbstractDocumentationProvider implements DocumentationProvider {
}
