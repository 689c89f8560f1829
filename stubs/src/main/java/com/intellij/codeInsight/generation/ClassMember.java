// Stand-in for IntelliJ IDEA: ClassMember (a class member offered by the member chooser), written from the plugin's calls.
package com.intellij.codeInsight.generation;

public interface ClassMember extends MemberChooserObject {
}
