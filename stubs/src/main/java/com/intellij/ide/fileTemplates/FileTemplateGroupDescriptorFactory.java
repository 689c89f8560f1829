// Stand-in for IntelliJ IDEA: extension that contributes a file template group, written from the plugin's calls.
package com.intellij.ide.fileTemplates;

public interface FileTemplateGroupDescriptorFactory {
    FileTemplateGroupDescriptor getFileTemplatesDescriptor();
}
