package org.quanolin.intellij.community.meta;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quanolin.intellij.community.Sample;

/** Gutter icons: DTO field → widget usages (J9), bc → definition (J13), defaultView → viewName (J21). */
class MetaMarkersTest {

    private static final String META = "src/main/resources/meta/";

    @Test
    void j9_dtoFieldGutterListsTheWidgetKeysAndLayoutKeysUsingIt() {
        String out = Sample.run("markers", "src/main/java/org/demo/dto/ClientDTO.java");
        assertTrue(out.contains("ClientDTO.java:22:32 icon=AllIcons.Nodes.Weblistener tooltip='Navigate to usages' align=LEFT targets=["), out);
        assertTrue(out.contains("8 \"key\": \"creditLimit\" (ClientForm.widget.json)"), out);
        assertTrue(out.contains("8 \"key\": \"creditLimit\" (ClientList.widget.json)"), out);
        // a showCondition key whose bc is client counts as a usage too
        assertTrue(out.contains("5 \"fieldKey\": \"vip\" (ContractList.widget.json)"), out);
    }

    @Test
    void j13_bcGutterNavigatesToTheBcDefinition() {
        String out = Sample.run("markers", META + "widgets/ClientForm.widget.json");
        assertTrue(out.contains("ClientForm.widget.json:5:9 icon=AllIcons.Nodes.Weblistener tooltip='Navigate to definition' "
                + "align=LEFT targets=[client (CrmBc.java)]"), out);
    }

    @Test
    void j21_defaultViewGutterNavigatesToTheViewName() {
        String out = Sample.run("markers", META + "screens/crm.screen.json");
        assertTrue(out.contains("crm.screen.json:15:28 icon=icons/common/webNavigation.svg tooltip='Navigate to definition' "
                + "align=LEFT targets=[\"clientContracts\" (crm.screen.json)]"), out);
    }
}
