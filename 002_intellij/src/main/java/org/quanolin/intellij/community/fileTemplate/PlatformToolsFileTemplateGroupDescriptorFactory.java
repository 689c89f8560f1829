/*
 * Gives the IDE one file-template group, labelled "Platform Tools" with the platformTools icon,
 * that lists Java and JSON templates by resource name. The IDE calls getFileTemplatesDescriptor
 * when it builds its template groups, and each entry names one template file.
 */
package org.quanolin.intellij.community.fileTemplate;

import com.intellij.ide.fileTemplates.FileTemplateDescriptor;
import com.intellij.ide.fileTemplates.FileTemplateGroupDescriptor;
import com.intellij.ide.fileTemplates.FileTemplateGroupDescriptorFactory;

import org.quanolin.intellij.community.icons.PlatformIcons;

public class PlatformToolsFileTemplateGroupDescriptorFactory implements FileTemplateGroupDescriptorFactory {

  @Override
  public FileTemplateGroupDescriptor getFileTemplatesDescriptor() {
    // A new group is built on every call. The icon comes from a PlatformIcons static field, which
    // is loaded once when that class is first initialized.
    return new FileTemplateGroupDescriptor(
        "Platform Tools",
        PlatformIcons.platformTools,
        new FileTemplateDescriptor[]{
            new FileTemplateDescriptor("PlatformDictionaryEnum.java.ft"),
            new FileTemplateDescriptor("PlatformEmptyDTO_.java.ft"),
            new FileTemplateDescriptor("PlatformFormWidget.json.ft"),
            new FileTemplateDescriptor("PlatformDictionaryEnum.java.ft"),
            new FileTemplateDescriptor("PlatformInfoWidget.json.ft"),
            new FileTemplateDescriptor("PlatformListWidget.json.ft"),
            new FileTemplateDescriptor("PlatformMultivalueDTO.java.ft"),
            new FileTemplateDescriptor("PlatformMultivalueMeta.java.ft"),
            new FileTemplateDescriptor("PlatformMultivalueService.java.ft"),
            new FileTemplateDescriptor("PlatformPickListDTO.java.ft"),
            new FileTemplateDescriptor("PlatformPickListMeta.java.ft"),
            new FileTemplateDescriptor("PlatformPickListService.java.ft"),
            new FileTemplateDescriptor("PlatformViewTab.json.ft"),
            new FileTemplateDescriptor("PlatformSingleDTO_.java.ft"),
        }
    );
  }
}
