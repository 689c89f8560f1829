/*
 * Exercises @SearchParameter name paths in DTOs through references, completion, inspections,
 * fixes, EQL injection and gutter markers. A path such as manager.id is resolved one segment at a
 * time: the first segment against the DTO's entity, and each later one against the type of the
 * previous field. ClientDTO is the well-formed sample. ClientArchiveDTO carries a misspelt
 * segment, a path that ends on an entity, an unknown class in its //@entity: comment and an empty
 * path.
 */
package org.quanolin.intellij.community.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.quanolin.intellij.community.java.JavaWidgetNameTest.problem;

import org.junit.jupiter.api.Test;
import org.quanolin.intellij.community.Sample;

/** @SearchParameter paths, the //@entity: comment, the gutter on a @SearchParameter without name. */
class SearchParameterTest {

    private static final String CLIENT_DTO = "src/main/java/org/demo/dto/ClientDTO.java";
    /**
     * The DTO with the mistakes, used by the completion, inspection and fix tests.
     */
    private static final String ARCHIVE_DTO = "src/main/java/org/demo/mistake/ClientArchiveDTO.java";

    @Test
    void eachPathSegmentLinksToAnEntityField() {
        String out = Sample.run("references", CLIENT_DTO);
        // manager resolves in Client, and the type of that field is then used to resolve the next
        // segment.
        assertTrue(out.contains(CLIENT_DTO + ":27:27 \"manager\" -> src/main/java/org/demo/entity/Client.java:26:18"), out);
        // the next segment is looked up in the field's entity, inherited fields included
        assertTrue(out.contains(CLIENT_DTO + ":27:35 \"id\" -> src/main/java/org/quanolin/model/core/entity/BaseEntity.java:13:15"), out);
        assertTrue(out.contains(CLIENT_DTO + ":30:35 \"name\" -> src/main/java/org/demo/entity/Manager.java:9:17"), out);
    }

    @Test
    void completionOffersEntityFieldsButNotTransientOnes() {
        // With the caret in the first segment, the entity's fields are listed with their types;
        // displayName must be left out.
        String out = Sample.run("completion", ARCHIVE_DTO + "@\"full|Name\"");
        assertTrue(out.contains("  manager  : Manager\n  contracts  : List<Contract>\n  id  : Long\n"), out);
        assertFalse(out.contains("displayName"), out);
        assertTrue(out.contains("autopopup while typing: shown"), out);
        // The manager. prefix switches completion to Manager's fields. Three variants means name,
        // phone and the id inherited from the base entity.
        String nested = Sample.run("completion", ARCHIVE_DTO + "@manager.nm|ae");
        assertTrue(nested.contains(": 3 variants\n  name  : String\n  phone  : String\n  id  : Long\n"), nested);
    }

    @Test
    void wrongSegmentsWrongEndingAndUnknownEntityCommentAreReported() {
        String out = Sample.run("inspections", ARCHIVE_DTO);
        assertTrue(problem(out, ARCHIVE_DTO + ":16:35", "[SearchParameterAnnotationReference] Incorrect value. "
                + "Use autocomplete to provide correct one (on \"nmae\")"), out);
        // A path that stops at manager names an entity rather than a basic-typed field, so its
        // ending is flagged.
        assertTrue(problem(out, ARCHIVE_DTO + ":19:27", "[SearchParameterAnnotationCorrectEnding] Incorrect path end - "
                + "it should be Hibernate Basic Type"), out);
        // the //@entity: comment
        assertTrue(problem(out, ARCHIVE_DTO + ":10:11", "[FullyNameInComment] Cannot resolve entity class "
                + "'org.demo.entity.ArchivedClient' (on \"org.demo.entity.ArchivedClient\")"), out);
        // an empty path: one problem on the empty text, none about its ending
        assertTrue(problem(out, ARCHIVE_DTO + ":22:27", "[SearchParameterAnnotationReference] Incorrect value. "
                + "Use autocomplete to provide correct one (on \"\")"), out);
        // Four in total: the misspelt segment, the bad ending, the comment class and the empty
        // path. The empty path adds no ending problem of its own.
        assertTrue(out.contains("4 problems in 1 file"), out);
        // a known class in the comment is fine
        assertTrue(Sample.run("inspections", "src/main/java/org/demo/dto/ClientShortDTO.java").contains("0 problems in 1 file"));
    }

    @Test
    void entityCommentLinksToTheNamedClass() {
        String out = Sample.run("references", "src/main/java/org/demo/dto/ClientShortDTO.java");
        assertTrue(out.contains("ClientShortDTO.java:8:11 \"org.demo.entity.Client\" -> "
                + "src/main/java/org/demo/entity/Client.java:14:14"), out);
    }

    @Test
    void endingFixAppendsADotAndOpensCompletion() {
        // The ending fix appends a dot after manager, and completion then offers Manager's three
        // fields.
        String out = Sample.run("fix", ARCHIVE_DTO + ":19:28", "Select value with autocompletion");
        assertTrue(out.contains("  19 + \t@SearchParameter(name = \"manager.\")\n"), out);
        assertTrue(out.contains("COMPLETION POPUP [name, phone, id]"), out);
    }

    @Test
    void segmentFixClearsThePathAndOpensCompletionOfTheEntityFields() {
        // Unlike the ending fix, this fix empties the whole path and not just the bad segment, so
        // completion starts again from the entity's top-level fields.
        String out = Sample.run("fix", ARCHIVE_DTO + "@manager.nm|ae", "Select value with autocompletion");
        assertTrue(out.contains("  16 + \t@SearchParameter(name = \"\")\n"), out);
        // the caret stays in the emptied literal
        assertTrue(out.contains("COMPLETION POPUP [fullName, email, creditLimit, vip, manager, contracts, id]"), out);
    }

    @Test
    void nameIsInjectedAsEqlOnTheEntityOfTheFirstConstructor() {
        String out = Sample.run("injections", "src/main/java/org/demo/dto/ManagerDTO.java");
        // The injected text is wrapped in a prefix and suffix that turn name into the selected
        // column of a query on Manager.
        assertTrue(out.contains(":13:27 EQL \"name\" prefix \"select Manager.\" suffix \" as queryParam from Manager\""), out);
        // ClientDTO's first constructor has no entity parameter
        assertTrue(Sample.run("injections", CLIENT_DTO).contains("0 injections"));
        // RateFilterDTO's first constructor takes ExchangeRate, which is no entity
        assertTrue(Sample.run("injections", "src/main/java/org/demo/dto/RateFilterDTO.java").contains("0 injections"));
    }

    @Test
    void gutterLeadsFromAFieldWithoutNameToTheEntityField() {
        String out = Sample.run("markers", CLIENT_DTO);
        // Only a field whose @SearchParameter has no name gets this marker, and it targets the
        // entity field of the same name.
        assertTrue(out.contains(CLIENT_DTO + ":16:25 icon=AllIcons.Nodes.Servlet tooltip='Navigate to the fullName field in the Client' "
                + "align=LEFT targets=[fullName (org.demo.entity.Client)]"), out);
        // Splitting with limit -1 and subtracting one counts occurrences of the tooltip phrase.
        // Two means only fullName and vip are marked.
        assertTrue(out.contains(CLIENT_DTO + ":25:21 icon=AllIcons.Nodes.Servlet tooltip='Navigate to the vip field in the Client'"), out);
        // fields whose @SearchParameter has a name get no such mark
        assertEquals(2, out.split("Navigate to the ", -1).length - 1, out);
    }
}
