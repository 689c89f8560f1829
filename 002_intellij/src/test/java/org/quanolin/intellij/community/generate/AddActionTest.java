/*
 * Runs the "Add an action" repair on an unknown action key in a widget. It checks that the chosen
 * scope goes into a new .action(...) entry of the bc service's builder chain, and that cancelling
 * the scope dialog changes nothing.
 */
package org.quanolin.intellij.community.generate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.quanolin.intellij.community.Sample;

import standin.ide.Ide;

/** ActionInspection's fix "Add an action" inserts the action into the bc service's getActions(). */
class AddActionTest {

    private static final String WIDGET = "src/main/resources/meta/widgets/mistakes/MistakeUnknownAction.widget.json";
    private static final String SERVICE = "src/main/java/org/demo/service/ClientService.java";

    @Test
    void addsAnActionOfTheChosenScopeBeforeTheLastBuild() throws Exception {
        // Uses its own temp copy instead of Sample.run so the changed service file can be read
        // back from disk afterwards.
        Path copy = Ide.copyToTemp(Sample.DIR);
        // "--answer ok:RECORD" confirms the scope dialog with RECORD, one of the four scopes it
        // offers.
        String out = Ide.run(copy, "fix", WIDGET + "@sendSpam", "Add an action", "--answer", "ok:RECORD");
        assertTrue(out.contains("DIALOG [ACTION PARAMS]: [RECORD:ActionScope, BC:ActionScope, PAGE:ActionScope, MASS:ActionScope] -> OK [RECORD:ActionScope]")
                && out.contains("BALLOON [INFO]: Success!"), out);
        String service = Files.readString(copy.resolve(SERVICE));
        // Keeps the service text from the new action onward, so the checks below see its scope,
        // its invoker and the build() call that closes the chain.
        String added = service.substring(service.indexOf(".action(\"sendSpam\""));
        assertTrue(added.startsWith(".action(\"sendSpam\", \"Send Spam\")\n    .scope(ActionScope.RECORD)")
                && added.contains(".invoker((bc, dto) -> {") && added.contains(")\n.build();\n\t}\n\n\tpublic enum ClientAction"), service);
        assertTrue(service.indexOf("\"exportXls\"") < service.indexOf("\"sendSpam\""), service); // after the group, at the end
        // The changed service must compile against the sample's sources; Generated.compile returns
        // "" when no counted error is left.
        assertEquals("", Generated.compile(Map.of(SERVICE, service)));
    }

    @Test
    void noScopeChosenChangesNothing() {
        String out = Sample.run("fix", WIDGET + "@sendSpam", "Add an action", "--answer", "cancel");
        // With the dialog cancelled, the run reports that no scope was chosen and writes no file.
        assertTrue(out.contains("Generation stopped. Action Scope could not be selected"), out);
        assertTrue(out.contains("no file changed"), out);
        assertFalse(out.contains("Success!"), out);
    }
}
