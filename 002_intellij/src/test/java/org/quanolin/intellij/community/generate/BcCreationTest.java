/*
 * Checks the BC inspection warning on the unknown bc name "clientz" and the "Create business
 * component" action offered with it. Accepting the dialog as it is adds an enum constant and
 * generates DTO, meta builder, service and entity classes that must compile. Other dialog inputs
 * change the service base class, place a child bc after its parent or capitalize class names.
 * Invalid inputs are refused before any file is written.
 */
package org.quanolin.intellij.community.generate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.quanolin.intellij.community.Sample;

/** BCInspection on an unknown bc, and its fix that creates the business component. */
class BcCreationTest {

    private static final String WIDGET = "src/main/resources/meta/widgets/mistakes/MistakeBc.widget.json";
    /**
     * The action's title carries the unknown bc name, so it must match the name used in the
     * mistakes widget.
     */
    private static final String FIX = "Create business component \"clientz\"";

    @Test
    void unknownBcIsFlaggedAndTheFixGeneratesAValidVersionAwareBc() throws Exception {
        String out = Sample.run("inspections", WIDGET);
        // The expected text holds the position, severity, inspection id, message, element text and
        // the action offered.
        assertTrue(out.contains(WIDGET + ":5:10: WARNING [BC] Business component \"clientz\" was not found (on \"clientz\")\n  fix: " + FIX), out);

        out = Sample.run("fix", WIDGET + "@clientz", FIX, "--answer", "ok"); // the dialog's suggestions as they are
        assertTrue(out.contains("DIALOG [Create bc: clientz] -> OK") && out.contains("BALLOON [INFO]: Success!"), out);
        // the bc constant goes after the last one of the bc enum, its service imported
        assertTrue(out.contains("+ import org.demo.ClientzService;"), out);
        assertTrue(out.contains("+ \texchangeRate(ExchangeRateService.class),\n") && out.contains("+ \tclientz(ClientzService.class);\n"), out);

        // Generated.created maps each "created:" block of the output to its text; exactly four
        // files are expected, compared as a sorted list.
        Map<String, String> files = Generated.created(out);
        assertEquals("[src/main/java/org/demo/ClientzDTO.java, src/main/java/org/demo/ClientzMetaBuilder.java, "
                + "src/main/java/org/demo/ClientzService.java, src/main/java/org/demo/entity/Clientz.java]",
                files.keySet().stream().sorted().toList().toString(), out);
        String service = files.get("src/main/java/org/demo/ClientzService.java");
        // The default service extends VersionAwareResponseService typed by the new DTO and entity,
        // and points its meta field at the new meta builder.
        assertTrue(service.contains("class ClientzService extends org.quanolin.core.crudma.impl.VersionAwareResponseService<org.demo.ClientzDTO, org.demo.entity.Clientz>")
                && service.contains("meta = org.demo.ClientzMetaBuilder.class;"), service);
        assertTrue(files.get("src/main/java/org/demo/entity/Clientz.java").contains("@jakarta.persistence.Table(name = \"CLIENTZ\")"), out);
        assertEquals("", Generated.compile(files));
    }

    @Test
    void aChangedServiceTypeGeneratesAnAnySourceBc() throws Exception {
        // "--dialog" sets a dialog field by its label before confirming; here it sets the service
        // type.
        String out = Sample.run("fix", WIDGET + "@clientz", FIX, "--dialog", "Type service=ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE");
        assertTrue(out.contains("DIALOG [Create bc: clientz] -> OK") && out.contains("+ \tclientz(ClientzService.class);\n"), out);
        Map<String, String> files = Generated.created(out);
        // the packages come from the sample's any-source service (ExchangeRateService)
        assertTrue(files.containsKey("src/main/java/org/demo/service/ClientzDAO.java")
                && files.containsKey("src/main/java/org/demo/service/ClientzMetaBuilder.java"), out);
        assertTrue(files.get("src/main/java/org/demo/service/ClientzService.java")
                .contains("extends org.quanolin.core.crudma.impl.AnySourceVersionAwareResponseService<"), out);
        assertEquals("", Generated.compile(files));
    }

    @Test
    void aChildBcGoesRightAfterItsParent() {
        String out = Sample.run("fix", WIDGET + "@clientz", FIX, "--dialog", "Parent bc=client");
        // With a parent bc, the new constant goes right after client's and takes client as its
        // first argument.
        assertTrue(out.contains("+ \tclient(ClientService.class),\n  16 + \t\tclientz(client, ClientzService.class),\n"), out);
    }

    @Test
    void lowerCaseClassNamesAreCapitalized() {
        // Several fields are set at once, separated by ";", each with a lower-case simple class
        // name.
        String out = Sample.run("fix", WIDGET + "@clientz", FIX, "--dialog",
                "Service name=org.demo.clientzService;DTO name=org.demo.clientzDTO;Entity name=org.demo.entity.clientz");
        Map<String, String> files = Generated.created(out);
        // getOrDefault keeps the assertion failing with the output as its message, rather than
        // throwing, when the service file was not created.
        assertTrue(files.getOrDefault("src/main/java/org/demo/ClientzService.java", "")
                .contains("class ClientzService extends org.quanolin.core.crudma.impl.VersionAwareResponseService<org.demo.ClientzDTO, org.demo.entity.Clientz>")
                && files.containsKey("src/main/java/org/demo/ClientzDTO.java")
                && files.containsKey("src/main/java/org/demo/entity/Clientz.java"), out);
    }

    @Test
    void aChildBcOnADtoWithoutAnEntityConstructorIsRefusedBeforeTheDtoChanges() {
        // A DTO without a (T entity) constructor is chosen for a child bc; the run must stop with
        // a balloon and leave that DTO file unchanged.
        String out = Sample.run("fix", WIDGET + "@clientz", FIX, "--dialog", "Parent bc=client;DTO name=org.demo.dto.ClientShortDTO");
        assertTrue(out.contains("BALLOON: Cannot find constructor with signature (T entity)"), out);
        assertTrue(!out.contains("changed: src/main/java/org/demo/dto/ClientShortDTO.java"), out);
    }

    @Test
    void anEmptyClassNameIsRefused() {
        // The dialog's validation refuses the empty service name, and no file is created or
        // changed.
        String out = Sample.run("fix", WIDGET + "@clientz", FIX, "--dialog", "Service name=");
        assertTrue(out.contains("DIALOG [Create bc: clientz] -> OK refused: [Invalid className"), out);
        assertTrue(!out.contains("created:") && !out.contains("changed:"), out);
    }

    @Test
    void cancelledDialogGeneratesNothing() {
        // Cancelling leaves every file untouched and shows no success balloon.
        String out = Sample.run("fix", WIDGET + "@clientz", FIX, "--answer", "cancel");
        assertTrue(out.contains("DIALOG [Create bc: clientz] -> CANCEL"), out);
        assertTrue(!out.contains("created:") && !out.contains("changed:") && !out.contains("Success!"), out);
    }
}
