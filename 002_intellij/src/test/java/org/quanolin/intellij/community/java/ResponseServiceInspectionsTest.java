/*
 * Checks the problems reported on demo service classes and the text produced by applying their
 * quick fixes. A test first runs inspections mode and finds the problem with the problem helper
 * from JavaWidgetNameTest, which anchors on a path:line:column prefix. It then runs fix mode at a
 * position inside the flagged text, naming the fix by its display text. Finally it checks the
 * added lines, shown with +, and any completion popup the fix opens.
 */
package org.quanolin.intellij.community.java;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.quanolin.intellij.community.java.JavaWidgetNameTest.problem;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.quanolin.intellij.community.Sample;

/**
 * drillDownAndWaitUntil, migration to @RequiredArgsConstructor, meta/dao field, deprecated action
 * builder chains: problems and fixes.
 */
class ResponseServiceInspectionsTest {

    /**
     * Demo sources under test: files in the mistake package contain the problems, while the
     * service package holds one service to migrate and services expected to pass.
     */
    private static final String ARCHIVE_SERVICE = "src/main/java/org/demo/mistake/ClientArchiveService.java";
    private static final String CONTRACT_SERVICE = "src/main/java/org/demo/service/ContractService.java";
    private static final String LEGACY = "src/main/java/org/demo/mistake/LegacyClientActions.java";
    private static final String WRONG = "src/main/java/org/demo/mistake/WrongWidgetReferences.java";

    @Test
    void drillDownFieldOfAnotherDtoIsReplacedByTheServicesDto() {
        String out = Sample.run("inspections", WRONG);
        assertTrue(problem(out, WRONG + ":30:88", "[DrillDownAndWaitUntil] ClientService related to another DTO "
                + "ClientDTO (on \"ContractDTO_.number\")\n  fix: Replacing DTO and calling autocompletion"), out);
        // The caret sits inside the ContractDTO_ reference. The fix swaps in the service's
        // ClientDTO_ and leaves the member after the dot empty, as the expected line ending in
        // ClientDTO_., shows, so that completion can fill it.
        String fixed = Sample.run("fix", WRONG + ":30:90", "Replacing DTO and calling autocompletion");
        assertTrue(fixed.contains("  30 + \t\treturn PostAction.drillDownAndWaitUntil(\"/screen/crm/view/clientList\", CrmBc.client, "
                + "org.demo.dto.ClientDTO_., \"1\");\n"), fixed);
        assertTrue(fixed.contains("COMPLETION POPUP"), fixed);
    }

    @Test
    void drillDownWithAMethodCallAsMetaModelIsReported() {
        String file = "src/main/java/org/demo/mistake/DrillDownByCall.java";
        String out = Sample.run("inspections", file);
        // Here the metamodel argument is a method call. It is still checked and reported against
        // the service's DTO, ClientDTO.
        assertTrue(problem(out, file + ":20:88", "[DrillDownAndWaitUntil] ClientService related to another DTO "
                + "ClientDTO (on \"numberField()\")"), out);
    }

    @Test
    void oldConstructorServiceMigratesToRequiredArgsConstructor() {
        String out = Sample.run("inspections", CONTRACT_SERVICE);
        assertTrue(problem(out, CONTRACT_SERVICE + ":22:14", "[RequiredArgsConstructorAvailableForMigration] "
                + "Incorrect value. Use autocomplete to provide correct one (on \"ContractService\")"), out);
        String fixed = Sample.run("fix", CONTRACT_SERVICE + ":22:15", "Transfer the class to the new API. Using @RequiredArgsConstructor");
        // Besides the annotation, the migration adds the lombok Getter import and the same S1170
        // suppression that the meta field fix writes.
        assertTrue(fixed.contains("+ import lombok.Getter;\n"), fixed);
        assertTrue(fixed.contains("@SuppressWarnings(\"java:S1170\")"), fixed);
        // Multiline regex for an added line: a line number, then +, then optional annotations and
        // finally @RequiredArgsConstructor. The check therefore passes wherever the annotation
        // sits among others on that line.
        assertTrue(Pattern.compile("(?m)^ *\\d+ \\+ (@\\S+\\s*)*@RequiredArgsConstructor\\b").matcher(fixed).find(), fixed);
        assertTrue(fixed.contains("+ \tprivate final JpaDao jpaDao;\n"), fixed);
        // meta taken from the super call; the constructor and @Autowired are gone
        assertTrue(fixed.contains("private final Class<org.demo.meta.ContractMeta> meta = org.demo.meta.ContractMeta.class;"), fixed);
        // Only added lines are searched, so these two checks assert that the fix does not write
        // the old constructor or @Autowired back.
        assertFalse(fixed.contains("+ \tpublic ContractService("), fixed);
        assertFalse(fixed.contains("+ \t@Autowired"), fixed);
        // a constructor that also calls a method of its own would lose the call: no migration offered
        String cache = "src/main/java/org/demo/service/RateCacheService.java";
        // The check is by rule id alone, so no problem of this kind may appear anywhere in that
        // file.
        assertFalse(Sample.run("inspections", cache).contains("RequiredArgsConstructorAvailableForMigration"));
    }

    @Test
    void missingMetaFieldIsAddedWithGetter() {
        String out = Sample.run("inspections", ARCHIVE_SERVICE);
        assertTrue(problem(out, ARCHIVE_SERVICE + ":16:14", "[RequiredArgsConstructorFieldsExistsInspectionImpl] "
                + "To work correctly using @RequiredArgsConstructor, you need to add meta field. (on \"ClientArchiveService\")"), out);
        String fixed = Sample.run("fix", ARCHIVE_SERVICE + ":16:15", "Add meta field");
        // The added meta field gets a getter that overrides an inherited accessor, and is
        // initialised from the service's meta class literal.
        assertTrue(fixed.contains("@Getter(onMethod_ = @Override)"), fixed);
        assertTrue(fixed.contains("private final Class<ClientArchiveMeta> meta = ClientArchiveMeta.class;"), fixed);
        assertTrue(fixed.contains("@SuppressWarnings(\"java:S1170\")"), fixed);
    }

    @Test
    void deprecatedChainsBecomeLambdas() {
        String out = Sample.run("inspections", LEGACY);
        // Each of the three chained newAction calls is flagged at its own position; only the first
        // of them checks the full message.
        assertTrue(problem(out, LEGACY + ":15:6", "[DeprecatedNewActionUsage] Deprecated .newAction()...add() "
                + "usage. Use the new lambda-based .action(act -> act.<chain>) instead. (on \"newAction\")"), out);
        assertTrue(problem(out, LEGACY + ":16:6", "[DeprecatedNewActionUsage]"), out);
        assertTrue(problem(out, LEGACY + ":17:6", "[DeprecatedNewActionUsage]"), out);
        String name = "Refactor to action builder to recommended lambda based syntax";
        assertTrue(Sample.run("fix", LEGACY + ":15:7", name)
                .contains("  15 + \t\t\t\t.action(act -> act.action(\"archive\", \"Archive\").scope(ActionScope.RECORD))\n"));
        // A deprecated save step turns into a save lambda holding its text, while the step
        // converted on the earlier line becomes a general action lambda with its scope.
        assertTrue(Sample.run("fix", LEGACY + ":17:7", name).contains("  17 + \t\t\t\t.save(sv -> sv.text(\"Save\"))\n"));
    }

    @Test
    void servicesInTheCurrentFormHaveNoProblems() {
        // ClientService: @RequiredArgsConstructor with meta, drillDownAndWaitUntil with its own ClientDTO_, fitting widget names
        // (widget names and types); ExchangeRateService: any-source service with meta and dao
        for (String s : new String[] {"ClientService", "ExchangeRateService"}) {
            String out = Sample.run("inspections", "src/main/java/org/demo/service/" + s + ".java");
            // The count must be exactly zero, so a new problem from any inspection in either file
            // fails the loop.
            assertTrue(out.contains("0 problems in 1 file"), out);
        }
    }
}
