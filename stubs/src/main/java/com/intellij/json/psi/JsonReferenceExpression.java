// Stand-in for IntelliJ IDEA: JSON PSI bare identifier (lenient JSON), written for the stand-in parser.
package com.intellij.json.psi;

public interface JsonReferenceExpression extends JsonValue {
}
