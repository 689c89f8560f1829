/*
 * Handles templates whose name ends in screen.json and writes the file as the name JScreen reads
 * from the generated JSON plus .screen.json.
 */
package org.quanolin.intellij.community.templateHandler;

import com.intellij.ide.fileTemplates.CreateFromTemplateHandler;
import com.intellij.json.psi.JsonFile;

import org.quanolin.intellij.community.common.conf.JScreen;
import org.jetbrains.annotations.NotNull;

public class ScreenFromTemplateHandler extends AbstractScreenOrViewOrWidgetTemplateHandler implements CreateFromTemplateHandler {

    @Override
    @NotNull
    public String getTargetExtensionWithoutLeadingDot() {
        return "screen.json";
    }

    @Override
    String getNameFromJsonFile(JsonFile jsonFile) {
        // A null result makes the base class reject the template output with an error.
        return JScreen.getName(jsonFile);
    }

}
