/*
 * Chooses and runs the element generator for a new bc. create takes the target element from the
 * inspection metadata. createElements then checks that a service type is chosen and that exactly
 * one registered generator accepts the module and dialog data, and hands generation to that
 * generator. Any other outcome throws PlatformValidationException wrapping an
 * IllegalStateException that names the cause.
 */
package org.quanolin.intellij.community.wigdet.bc.service;

import com.intellij.openapi.module.Module;
import com.intellij.psi.NavigatablePsiElement;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.bc.BCInspection;
import org.quanolin.intellij.community.wigdet.bc.service.generator.AbstractBcServiceGenerator;
import org.quanolin.intellij.community.wigdet.bc.service.generator.BcDialogCreationData;
import org.quanolin.intellij.community.wigdet.bc.service.generator.ElementGenerationContext;
import org.quanolin.intellij.community.wigdet.bc.service.generator.anysource.AnySourceElementsGenerator;
import org.quanolin.intellij.community.wigdet.bc.service.generator.versionaware.VersionAwareElementsGenerator;

public class BcServiceGeneratorHolder {

    public enum ElementType {
        ENTITY, DTO, META, SERVICE, ENUM_BC, REPO, DAO
    }

    /**
     * Filled only in the static block below, so the set of candidates is fixed when the class
     * loads; a new generator must be added there to be considered.
     */
    private static final List<AbstractBcServiceGenerator<BcDialogCreationData, ElementGenerationContext.ElementBcData, ElementGenerationContext>> elementsGenerators =
            new ArrayList<>();

    static {
        elementsGenerators.add(new VersionAwareElementsGenerator());
        elementsGenerators.add(new AnySourceElementsGenerator());
    }

    private static ElementGenerationContext.ElementBcData createElements(Module module, BcDialogCreationData bcDialogCreationData, NavigatablePsiElement navigatablePsiElement) throws Exception {
        // A null serviceType throws right away, before any generator's isApplicable is called.
        if (bcDialogCreationData.serviceType() != null) {
            // Collecting into a set counts each applicable generator once; with two registered
            // generators the size is 0, 1 or 2, and only a size of 1 goes on.
            var elementsGeneratorSet = elementsGenerators.stream()
                    .filter(eg -> eg.isApplicable(module, bcDialogCreationData))
                    .collect(Collectors.toSet());
            if (elementsGeneratorSet.size() > 1) {
                throw new PlatformValidationException("Internal error! Please copy stacktrace and contact with administrator", null, new IllegalStateException("Found more than one type elements generator"), module.getProject());
            }
            if (elementsGeneratorSet.isEmpty()) {
                throw new PlatformValidationException("Internal error! Please copy stacktrace and contact with administrator", null, new IllegalStateException("Not found elements generator"), module.getProject());
            }
            // The one remaining generator builds the elements, and its checked exceptions pass
            // straight to the caller.
            return elementsGeneratorSet.iterator().next().createElements(module, bcDialogCreationData, navigatablePsiElement);
        } else {
            throw new PlatformValidationException("Internal error! Please copy stacktrace and contact with administrator", null, new IllegalStateException("Not chosen service type "), module.getProject());
        }
    }

    /**
     * generate bc and other elements
     */
    public static ElementGenerationContext.ElementBcData create(Module module, BcDialogCreationData bcDialogCreationData,
                                                                BCInspection.FixWithCreationBc.BcCreationMetaData bcCreationMetaData) throws Exception {
        // Only the element from the metadata is passed on; nothing else in bcCreationMetaData is
        // read here.
        return createElements(module, bcDialogCreationData, bcCreationMetaData.element());
    }


}
