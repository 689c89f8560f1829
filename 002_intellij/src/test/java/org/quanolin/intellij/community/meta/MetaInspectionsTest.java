/*
 * Runs inspections mode over widget and screen meta JSON and checks the flagged positions, each
 * with its level, rule and message, plus two fixes. The at helper reduces the output to the lines
 * of one position. A test can then check the start or end of one message without being affected by
 * problems elsewhere.
 */
package org.quanolin.intellij.community.meta;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.quanolin.intellij.community.Sample;

/** Inspections on meta JSON: ActionInspection, WidgetReference, DefaultViewInspection. */
class MetaInspectionsTest {

    private static final String META = "src/main/resources/meta/";

    /** The problems reported at one position (its lines of the output). */
    private static String at(String out, String position) {
        // The ": " suffix keeps a position such as 11:2 from also matching lines at 11:28. Several
        // problems at one position are joined with newlines, and no match gives an empty string.
        return out.lines().filter(l -> l.startsWith(position + ": ")).collect(Collectors.joining("\n"));
    }

    @Test
    void unknownActionKeysAreWarned() {
        String file = META + "widgets/mistakes/MistakeUnknownAction.widget.json";
        String out = Sample.run("inspections", file);
        String message = "WARNING [ActionInspection] Action/ActionGroup was not found. If the action exists, "
                + "download the sources and documentation of the project";
        // endsWith fits because each problem line ends with the quoted key after the level, rule
        // and message.
        assertTrue(at(out, file + ":11:28").endsWith(message + " (on \"sendSpam\")"), out);
        assertTrue(at(out, file + ":12:20").endsWith(message + " (on \"removeAll\")"), out);
        // The fix is printed on the line that follows its problem.
        assertTrue(out.contains("(on \"sendSpam\")\n  fix: Add an action\n"), out);
        assertTrue(out.contains("2 problems in 1 file"), out);
    }

    @Test
    void actionGroupsConstantsEnumNamesAndStandardActionsAreKnown() {
        // include: create (standard), sendEmail, openContracts (constant), BLOCK (Enum.name()), reports (group)
        String out = Sample.run("inspections", META + "widgets/ClientList.widget.json");
        // A single negative check covers standard, constant, Enum.name() and group keys at once:
        // any ActionInspection problem in this file fails it.
        assertFalse(out.contains("[ActionInspection]"), out);
    }

    @Test
    void aStandardActionTheServiceDoesNotImplementIsWarned() {
        String file = META + "widgets/ClientFormPopup.widget.json";
        String out = Sample.run("inspections", file);
        // cancel-create is a standard action, yet the service behind this widget does not
        // implement it, so it is the file's only problem.
        assertTrue(at(out, file + ":12:28").endsWith("(on \"cancel-create\")"), out);
        assertTrue(out.contains("1 problem in 1 file"), out);
    }

    @Test
    void unknownCreateWidgetIsAnError() {
        String file = META + "widgets/mistakes/MistakeWidgetRefs.widget.json";
        String out = Sample.run("inspections", file);
        // An unknown widget is an error of the unknown-symbol kind, while unknown action keys are
        // only warnings.
        assertTrue(at(out, file + ":10:27").contains(": ERROR LIKE_UNKNOWN_SYMBOL [WidgetReference] Incorrect value. "
                + "Use autocomplete to provide correct one (on \"NoSuchFormPopup\")"), out);
        // a known widget of the wrong type is left to CreateEditWidgetReferenceHasCorrectType
        assertFalse(at(out, file + ":11:25").contains("[WidgetReference]"), out);
    }

    @Test
    void defaultViewOutsideItsMenuItemIsAnErrorAndTheFixOffersItsViewNames() {
        String file = META + "screens/mistakes.screen.json";
        String out = Sample.run("inspections", file);
        assertTrue(at(out, file + ":9:25").endsWith(": ERROR LIKE_UNKNOWN_SYMBOL [DefaultViewInspection] Incorrect value - "
                + "value must be declared in navigation/../viewName and must reference to existing .view.json. Use "
                + "autocomplete to provide correct value (on \"clientList\")"), out);
        out = Sample.run("fix", file + ":9:25", "Select correct value");
        // The fix offers just the viewNames that belong to the flagged item's menu entry.
        assertTrue(out.contains("COMPLETION POPUP [mistakes, clientCard]"), out);
    }
}
