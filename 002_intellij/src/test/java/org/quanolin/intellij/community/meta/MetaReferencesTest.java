/*
 * Runs references, injections, usages and completion on widget, view and screen meta JSON and
 * checks where each key resolves. Keys that fail print as unresolved, and soft ones add (soft). A
 * widget file's name is injected as a Simple element, so Find Usages from it collects references
 * from JSON and Java alike. Completion variants are printed with a label after the colon.
 */
package org.quanolin.intellij.community.meta;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quanolin.intellij.community.Sample;

/** References and completion in meta JSON. */
class MetaReferencesTest {

    /**
     * Not private, so other tests in this package can use these paths as well.
     */
    static final String META = "src/main/resources/meta/";
    static final String CLIENT_FORM = META + "widgets/ClientForm.widget.json";
    static final String CLIENT_LIST = META + "widgets/ClientList.widget.json";
    static final String CRM = META + "screens/crm.screen.json";

    @Test
    void widgetNameIsAnInjectedNamedTargetOfTheOtherMetaFiles() {
        String out = Sample.run("injections", CLIENT_FORM);
        assertTrue(out.contains(CLIENT_FORM + ":2:12 Simple \"ClientForm\""), out);
        // Find Usages starts from the injected element; the view's widgetName, create/edit widgets and Java widget names resolve to it
        out = Sample.run("usages", CLIENT_FORM + "@\"Client|Form\"");
        // Four usages: the view's widgetName, ClientList's create and edit widgets, and the Java
        // name in WrongWidgetReferences, each checked below.
        assertTrue(out.contains("usages of SimpleProperty \"ClientForm\" at " + CLIENT_FORM + ":2:12: 4\n"), out);
        assertTrue(out.contains(META + "views/clientCard.view.json:8:21 "), out);
        assertTrue(out.contains(CLIENT_LIST + ":18:27 "), out);
        assertTrue(out.contains(CLIENT_LIST + ":19:25 "), out);
        assertTrue(out.contains("src/main/java/org/demo/mistake/WrongWidgetReferences.java:25:62 "), out);
    }

    @Test
    void fieldKeyResolvesToTheDtoFieldOfTheBcAndCompletesItsFields() {
        String out = Sample.run("references", CLIENT_FORM);
        assertTrue(out.contains(CLIENT_FORM + ":8:33 \"email\" -> src/main/java/org/demo/dto/ClientDTO.java:19:17 "), out);
        // Completion at a field key lists the fields of the bc's DTO together with their Java
        // types.
        out = Sample.run("completion", CLIENT_FORM + "@\"key\": \"full|Name\"");
        assertTrue(out.contains("  creditLimit  : BigDecimal\n"), out);
        assertTrue(out.contains("  managerId  : Long\n"), out);
        String unknown = META + "widgets/mistakes/MistakeUnknownField.widget.json";
        out = Sample.run("references", unknown);
        // A key that is not a DTO field is a plain unresolved reference, without the soft marker.
        assertTrue(out.contains(unknown + ":8:35 \"nickname\" -> unresolved\n"), out);
    }

    @Test
    void keysOfAnSqlBcResolveToTheSelectAliases() {
        String widget = META + "widgets/ClientStatsList.widget.json";
        String out = Sample.run("references", widget);
        // For a bc backed by SQL, a field key links to the column alias in the select rather than
        // to a Java field.
        assertTrue(out.contains(widget + ":8:36 \"contractCount\" -> " + META + "bc/clientStats.sqlbc.sql:3:25 "), out);
    }

    @Test
    void showConditionNamesItsOwnBcAndItsFieldKeyIsAFieldOfThatBc() {
        // ContractList's own bc is clientContract, its showCondition.bcName is client
        String widget = META + "widgets/ContractList.widget.json";
        String out = Sample.run("references", widget);
        assertTrue(out.contains(widget + ":6:32 \"client\" -> src/main/java/org/demo/bc/CrmBc.java:14:2 "), out);
        // vip is looked up in the showCondition's bc, client, not in the widget's own
        // clientContract bc, which is why it lands in ClientDTO.
        assertTrue(out.contains(widget + ":6:65 \"vip\" -> src/main/java/org/demo/dto/ClientDTO.java:25:18 "), out);
    }

    @Test
    void layoutFieldKeyResolvesToTheWidgetsOwnField() {
        String out = Sample.run("references", CLIENT_FORM);
        // A layout fieldKey links back to the field declared in the same widget file, not to the
        // DTO.
        assertTrue(out.contains(CLIENT_FORM + ":24:73 \"vip\" -> " + CLIENT_FORM + ":10:29 "), out);
        out = Sample.run("completion", CLIENT_FORM + "@\"fieldKey\": \"v|ip\"");
        // Each layout variant shows its key and title, then the field's type, here hidden.
        assertTrue(out.contains("  managerId Manager id  : hidden\n"), out);
        String unknown = META + "widgets/mistakes/MistakeUnknownField.widget.json";
        out = Sample.run("references", unknown);
        assertTrue(out.contains(unknown + ":13:71 \"nickName\" -> unresolved\n"), out);
    }

    @Test
    void bcResolvesToTheEnumConstantOrTheSqlBcAndCompletesBoth() {
        String out = Sample.run("references", CLIENT_FORM);
        assertTrue(out.contains(CLIENT_FORM + ":5:10 \"client\" -> src/main/java/org/demo/bc/CrmBc.java:14:2 "), out);
        String stats = META + "widgets/ClientStatsList.widget.json";
        out = Sample.run("references", stats);
        assertTrue(out.contains(stats + ":5:10 \"clientStats\" -> " + META + "bc/clientStats.sqlbc.json:2:12 "), out);
        out = Sample.run("completion", CLIENT_FORM + "@\"bc\": \"cl|ient\"");
        // Variants are labelled by how the bc is backed: enum for Java enum constants, sql for
        // sqlbc files.
        assertTrue(out.contains("  clientContract  : enum rest-endpoint\n"), out);
        assertTrue(out.contains("  clientStats  : sql rest-endpoint\n"), out);
        String unknown = META + "widgets/mistakes/MistakeBc.widget.json";
        out = Sample.run("references", unknown);
        assertTrue(out.contains(unknown + ":5:10 \"clientz\" -> unresolved\n"), out);
    }

    @Test
    void actionKeysResolveToJavaActionsAndStandardActions() {
        String out = Sample.run("references", CLIENT_LIST);
        assertTrue(out.contains(CLIENT_LIST + ":15:30 \"sendEmail\" -> src/main/java/org/demo/service/ClientService.java:63:16 "), out);
        // a constant, an Enum.name() key and a standard action
        assertTrue(out.contains(CLIENT_LIST + ":15:43 \"openContracts\" -> src/main/java/org/demo/service/ClientService.java:31:47 "), out);
        // An Enum.name() key resolves to the enum constant, a constant key to the constant's
        // declaration, and a standard action to its ActionType entry.
        assertTrue(out.contains(CLIENT_LIST + ":15:60 \"BLOCK\" -> src/main/java/org/demo/service/ClientService.java:95:3 "), out);
        assertTrue(out.contains(CLIENT_LIST + ":16:20 \"delete\" -> src/main/java/org/quanolin/core/dto/rowmeta/ActionType.java:12:2 "), out);
        out = Sample.run("completion", CLIENT_FORM + "@\"sa|ve\"");
        assertTrue(out.contains("  printCard  : Print card\n"), out);
        assertTrue(out.contains("  cancel-create  : Standard action\n"), out);
    }

    @Test
    void createAndEditWidgetsResolveToWidgetsAndComplete() {
        String out = Sample.run("references", CLIENT_LIST);
        // Create and edit widget names resolve to the name tag of the target widget file.
        assertTrue(out.contains(CLIENT_LIST + ":18:27 \"ClientForm\" -> " + CLIENT_FORM + ":2:12 "), out);
        out = Sample.run("completion", CLIENT_LIST + "@\"create\": {\"widget\": \"Cl|ientForm\"");
        assertTrue(out.contains("  ClientFormPopup  : FormPopup(title: New client, bc: client)\n"), out);
    }

    @Test
    void defaultViewAndPrimaryViewNameResolveToViewNamesOfTheScreen() {
        String out = Sample.run("references", CRM);
        assertTrue(out.contains(CRM + ":10:25 \"clientCard\" -> " + CRM + ":12:24 "), out);
        // Both keys resolve within the same screen file, to the viewName entry that declares the
        // value.
        assertTrue(out.contains(CRM + ":4:23 \"clientList\" -> " + CRM + ":7:20 "), out);
        // only the viewNames of the item and of its children
        out = Sample.run("completion", CRM + "@\"defaultView\": \"clientC|ard\"");
        // Exactly three variants: the item's own view and those of its children. Views of other
        // menu items are absent.
        assertTrue(out.contains("3 variants\n  clientCard\n  clientContracts\n  contractCard\n"), out);
        String mistakes = META + "screens/mistakes.screen.json";
        out = Sample.run("references", mistakes);
        assertTrue(out.contains(mistakes + ":4:23 \"noSuchView\" -> unresolved"), out);
    }

    @Test
    void screensSharingANameOrWithoutOneLeaveTheViewNameLinksWorking() {
        // mistakesCopy.screen.json repeats the name "mistakes"; noName.screen.json has no name tag
        String out = Sample.run("references", CRM);
        // A second screen reusing the name mistakes does not disturb resolution in
        // crm.screen.json.
        assertTrue(out.contains(CRM + ":4:23 \"clientList\" -> " + CRM + ":7:20 "), out);
        String noName = META + "screens/noName.screen.json";
        out = Sample.run("references", noName);
        // In a screen without a name the link is soft, so it stays unresolved without being
        // reported as an error.
        assertTrue(out.contains(noName + ":3:23 \"clientList\" -> unresolved (soft)\n"), out);
    }

    @Test
    void menuViewNameResolvesToTheViewAtAnyDepth() {
        String out = Sample.run("references", CRM);
        // A menu viewName goes to the view file itself, and a nested item resolves just like a
        // top-level one.
        assertTrue(out.contains(CRM + ":7:21 \"clientList\" -> " + META + "views/clientList.view.json:2:12 "), out);
        assertTrue(out.contains(CRM + ":18:29 \"contractCard\" -> " + META + "views/contractCard.view.json:2:12 "), out);
        out = Sample.run("completion", CRM + "@{\"viewName\": \"ex|changeRates\"");
        // View completion labels each view with its title.
        assertTrue(out.contains("  clientStats  : title: Client statistics\n"), out);
    }

    @Test
    void viewWidgetNameResolvesToTheWidgetAndUnknownNamesStayUnresolved() {
        String view = META + "views/mistakes.view.json";
        String out = Sample.run("references", view);
        assertTrue(out.contains(view + ":7:21 \"ClientList\" -> " + CLIENT_LIST + ":2:12 "), out);
        // An unknown widget name stays unresolved and gets no soft marker.
        assertTrue(out.contains(view + ":8:21 \"NoSuchWidget\" -> unresolved"), out);
        out = Sample.run("completion", view + "@\"widgetName\": \"Client|List\"");
        assertTrue(out.contains("  ContractForm  : Form(title: Contract, bc: clientContract)\n"), out);
    }
}
