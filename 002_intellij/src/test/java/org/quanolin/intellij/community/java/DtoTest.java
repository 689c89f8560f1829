/*
 * Runs Sample in references, completion, inspections and implicit modes against the demo project
 * and checks, by substring, the text each run returns. A target is a file path, which may be
 * followed by @ and a text fragment to pick one spot. A | inside such a fragment appears to mark
 * the caret. Every assertion passes the whole output as its failure message, so a mismatch shows
 * what was printed.
 */
package org.quanolin.intellij.community.java;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quanolin.intellij.community.Sample;

/** DTO_ metamodel keys → DTO fields, and DTO entity constructors count as used. */
class DtoTest {

    /**
     * The DTO_ metamodel file, shared by the reference test and the completion test.
     */
    private static final String METAMODEL = "src/main/java/org/demo/dto/ClientDTO_.java";

    @Test
    void metamodelKeysLinkToTheFieldsOfTheDto() {
        String out = Sample.run("references", METAMODEL);
        assertTrue(out.contains(METAMODEL + ":14:74 \"email\" -> src/main/java/org/demo/dto/ClientDTO.java:19:17"), out);
        assertTrue(out.contains(METAMODEL + ":22:80 \"managerName\" -> src/main/java/org/demo/dto/ClientDTO.java:31:17"), out);
        // The total count guards the file as a whole: an extra or a lost reference fails here even
        // when both sampled links still match.
        assertTrue(out.contains("6 references"), out);
    }

    @Test
    void completionOffersOnlyTheDtosOwnFields() {
        String out = Sample.run("completion", METAMODEL + "@(\"em|ail\")");
        // The exact block fixes both the variant count and the order of ClientDTO's own fields,
        // and leaves no room for an extra entry between them.
        assertTrue(out.contains(": 6 variants\n  fullName\n  email\n  creditLimit\n  vip\n  managerId\n  managerName\n"), out);
        // "id" of DataResponseDTO is inherited, not offered
        assertFalse(out.contains("  id\n"), out);
    }

    @Test
    void aClassNamedLikeAMetamodelIsNotTakenForTheDtosMetamodel() {
        String file = "src/main/java/org/demo/dto/ClientDTO_Legacy.java";
        String out = Sample.run("inspections", file);
        // ClientDTO_Legacy only starts with the metamodel name. Its field is still reported as
        // belonging to another DTO and is not accepted as ClientDTO's metamodel.
        assertTrue(out.contains(file + ":15:88: ERROR GENERIC_ERROR [DrillDownAndWaitUntil] ClientService related to another DTO "
                + "ClientDTO (on \"ClientDTO_Legacy.number\")"), out);
    }

    @Test
    void onlyTheOneEntityParameterConstructorIsImplicitlyUsed() {
        String out = Sample.run("implicit", "src/main/java/org/demo/dto/ClientDTO.java@public ClientDTO(Client");
        assertTrue(out.contains("PlatformDtoConstructorImplicitUsage: usage=true read=false write=false"), out);
        assertTrue(out.contains("implicitly used: yes"), out);
        // The no-argument constructor takes no entity, so it must not count as implicitly used.
        assertTrue(Sample.run("implicit", "src/main/java/org/demo/dto/ClientDTO.java@public ClientDTO()")
                .contains("implicitly used: no"));
        // ExchangeRate does not inherit BaseEntity
        String external = Sample.run("implicit", "src/main/java/org/demo/dto/ExchangeRateDTO.java@public ExchangeRateDTO(ExchangeRate");
        assertTrue(external.contains("implicitly used: no"), external);
    }
}
