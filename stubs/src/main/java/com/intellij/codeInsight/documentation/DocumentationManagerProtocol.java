// Stand-in for IntelliJ IDEA: link protocols understood by the documentation popup, written from the plugin's calls.
package com.intellij.codeInsight.documentation;

public interface DocumentationManagerProtocol {
  /** A link "psi_element://fqn" navigates to that element's documentation. */
  String PSI_ELEMENT_PROTOCOL = "psi_element://";
  String DOC_ELEMENT_PROTOCOL = "doc_element://";
}
