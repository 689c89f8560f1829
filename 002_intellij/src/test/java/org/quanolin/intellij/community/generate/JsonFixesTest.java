package org.quanolin.intellij.community.generate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quanolin.intellij.community.Sample;

/** actionGroups outside options, and its fix; create/edit widget type; pickMap key of the widget. */
class JsonFixesTest {

    private static final String MISTAKES = "src/main/resources/meta/widgets/mistakes/";

    @Test
    void actionGroupsOutsideOptionsAreMovedIntoANewOptions() {
        String file = MISTAKES + "MistakeMisplacedActionGroups.widget.json";
        String fix = "\"actionGroups\" must be inside \"options\". Move actionGroups";
        String out = Sample.run("inspections", file);
        assertTrue(out.contains(file + ":9:4: ERROR LIKE_UNKNOWN_SYMBOL [ActionGroupLocation] \"actionGroups\" must be inside \"options\" (on \"actionGroups\")\n  fix: " + fix), out);
        out = Sample.run("fix", file + "@actionGroups", fix);
        assertTrue(out.contains("  9 +   \"options\": {\"actionGroups\": {\n  10 +     \"include\": [\"save\"]\n  11 +   }}\n"), out);

        // the last property, moved into an existing options: the comma before it goes with it
        out = Sample.run("fix", MISTAKES + "MistakeActionGroupsAfterOptions.widget.json@actionGroups", fix);
        assertTrue(out.contains("  10 +     \"actionGroups\": {\n  11 +     \"include\": [\"save\"]\n  12 +   },\"layout\": "), out);
        assertTrue(out.contains("  13 +   }\n"), out); // no comma left after options
    }

    @Test
    void widgetTypeOfCreateEditAndPickMapKeys() {
        String out = Sample.run("inspections");
        String refs = MISTAKES + "MistakeWidgetRefs.widget.json";
        String message = "[CreateEditWidgetReferenceHasCorrectType] Invalid widget type. The type is expected to have family (e.g. postfix) \"Form\"";
        assertTrue(out.contains(refs + ":10:27: WARNING " + message + " (on \"NoSuchFormPopup\")\n  fix: Select value with autocompletion"), out);
        assertTrue(out.contains(refs + ":11:25: WARNING " + message + " (on \"ClientList\")"), out);
        assertEquals(2, out.split("CreateEditWidgetReferenceHasCorrectType", -1).length - 1, out); // ClientList/ContractList → *Form: clean

        String pick = MISTAKES + "MistakePickMap.widget.json";
        assertTrue(out.contains(pick + ":12:19: ERROR GENERIC_ERROR [PickMapHasValueOnWidget] Widget does not contain a field with the \"managerNmae\" key (on \"\"managerNmae\"\")\n  fix: Change the value"), out);
        assertEquals(1, out.split("\\[PickMapHasValueOnWidget]", -1).length - 1, out); // ClientForm's "managerName": clean
        // the names resolve to fields of the widget's bc, the values to fields of the pick-list's bc
        assertTrue(out.contains(pick + ":19:19: ERROR GENERIC_ERROR [PickMapCorrectJavaType] Java key type and values type do not match (on \"\"managerId\": \"phone\"\")"), out);
        assertEquals(2, out.split("\\[PickMapCorrectJavaType]", -1).length - 1, out); // and "managerNmae" (unresolved); ClientForm's pair: clean
        out = Sample.run("fix", pick + "@managerN|mae", "Change the value");
        assertTrue(out.contains("fix \"Change the value\" of [PickMapHasValueOnWidget]"), out);
        assertTrue(out.contains("COMPLETION POPUP [fullName, email, creditLimit, vip, managerId, managerName, id]"), out); // ClientDTO
    }
}
