/*
 * Checks the "Platform Tools" file templates offered in a Java package and the files they create.
 * It covers the platform root package filled into a DTO_ class and the file names a view and a
 * screen receive.
 */
package org.quanolin.intellij.community.generate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.quanolin.intellij.community.Sample;

/** Platform files from the "Platform Tools" file templates. */
class FileTemplatesTest {

    @Test
    void templatesOfTheGroupAndThePlatformPackage() throws Exception {
        String out = Sample.run("new-file", "src/main/java/org/demo/dto");
        assertTrue(out.contains("  PlatformFormWidget.json [Platform Tools]\n") && out.contains("  PlatformEmptyDTO_.java [Platform Tools]\n"), out);

        // ${PLATFORM_PACKAGE_NAME}: the platform root package of the project, detected
        out = Sample.run("new-file", "src/main/java/org/demo/dto", "PlatformEmptyDTO_.java", "Contract_", "--prop", "SHORT_CLASS_NAME=Contract");
        Map<String, String> files = Generated.created(out);
        // The created class must extend DataResponseDTO_ from org.quanolin.api.data.dto and
        // compile against the sample's sources.
        assertEquals("package org.demo.dto;\npublic class Contract_ extends org.quanolin.api.data.dto.DataResponseDTO_ {\n}\n",
                files.get("src/main/java/org/demo/dto/Contract_.java"), out);
        assertEquals("", Generated.compile(files));

        // NAME is the name as typed; the view template drops the suffix, as the widget templates do
        out = Sample.run("new-file", "src/main/resources/meta/views", "PlatformViewTab.json", "orderList.view");
        // The typed name "orderList.view" gives the file orderList.view.json, while the name
        // property holds only "orderList".
        assertTrue(out.contains("created: src/main/resources/meta/views/orderList.view.json\n  + {\n  +   \"name\": \"orderList\","), out);
    }

    @Test
    void aScreenFileIsNamedAfterItsNameTag() {
        // "asked" is the name typed in the dialog, but the file follows NAME=sales instead, and
        // "asked" must appear nowhere in the output.
        String out = Sample.run("new-file", "src/main/resources/meta/screens", "PlatformScreen.screen.json", "asked", "--prop", "NAME=sales");
        assertTrue(out.contains("created: src/main/resources/meta/screens/sales.screen.json\n  + {\n  +   \"name\": \"sales\","), out);
        assertTrue(!out.contains("asked"), out);
    }
}
