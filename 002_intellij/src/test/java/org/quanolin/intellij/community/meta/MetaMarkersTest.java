/*
 * Runs markers mode on a DTO and on meta JSON files and checks the printed gutter markers:
 * position, icon, tooltip, alignment and navigation targets. Each target is printed with its text
 * and, in parentheses, the file it lives in.
 */
package org.quanolin.intellij.community.meta;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quanolin.intellij.community.Sample;

/** Gutter icons: DTO field → widget usages, bc → definition, defaultView → viewName. */
class MetaMarkersTest {

    private static final String META = "src/main/resources/meta/";

    @Test
    void dtoFieldGutterListsTheWidgetKeysAndLayoutKeysUsingIt() {
        String out = Sample.run("markers", "src/main/java/org/demo/dto/ClientDTO.java");
        // The target list is left open here because it holds several usages, which are checked one
        // by one below.
        assertTrue(out.contains("ClientDTO.java:22:32 icon=AllIcons.Nodes.Weblistener tooltip='Navigate to usages' align=LEFT targets=["), out);
        assertTrue(out.contains("8 \"key\": \"creditLimit\" (ClientForm.widget.json)"), out);
        assertTrue(out.contains("8 \"key\": \"creditLimit\" (ClientList.widget.json)"), out);
        // a showCondition key whose bc is client counts as a usage too
        assertTrue(out.contains("5 \"fieldKey\": \"vip\" (ContractList.widget.json)"), out);
    }

    @Test
    void bcGutterNavigatesToTheBcDefinition() {
        String out = Sample.run("markers", META + "widgets/ClientForm.widget.json");
        assertTrue(out.contains("ClientForm.widget.json:5:9 icon=AllIcons.Nodes.Weblistener tooltip='Navigate to definition' "
                + "align=LEFT targets=[client (CrmBc.java)]"), out);
    }

    @Test
    void defaultViewGutterNavigatesToTheViewName() {
        String out = Sample.run("markers", META + "screens/crm.screen.json");
        // This marker uses a plugin icon path instead of an AllIcons constant.
        assertTrue(out.contains("crm.screen.json:15:28 icon=icons/common/webNavigation.svg tooltip='Navigate to definition' "
                + "align=LEFT targets=[\"clientContracts\" (crm.screen.json)]"), out);
    }
}
