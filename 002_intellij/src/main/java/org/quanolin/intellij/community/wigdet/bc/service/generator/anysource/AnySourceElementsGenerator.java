/*
 * Selects and lists the element generators for any-source version-aware response services.
 * isApplicable matches only that service type in the dialog data. elementsToGenerate exposes the
 * five AnySourceGenerationType constants as GenerationType values.
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator.anysource;

import com.intellij.openapi.module.Module;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.quanolin.intellij.community.wigdet.bc.common.ResponseServiceType;
import org.quanolin.intellij.community.wigdet.bc.service.BcServiceGeneratorHolder;
import org.quanolin.intellij.community.wigdet.bc.service.generator.BcDialogCreationData;
import org.quanolin.intellij.community.wigdet.bc.service.generator.BcServiceGenerator;
import org.quanolin.intellij.community.wigdet.bc.service.generator.ElementGenerationContext;
import org.quanolin.intellij.community.wigdet.bc.service.generator.GenerationType;
import org.quanolin.intellij.community.wigdet.bc.service.generator.ServicePsiElementGenerator;
import org.quanolin.intellij.community.wigdet.bc.service.generator.common.EnumBcPsiElementGeneratorBc;

public class AnySourceElementsGenerator extends BcServiceGenerator {

    /**
     * Each constant pairs an element kind with a constructor reference. DTO, DAO, META and SERVICE
     * use the any-source generators, while BC uses EnumBcPsiElementGeneratorBc.
     */
    public enum AnySourceGenerationType implements GenerationType<ElementGenerationContext> {
        ANY_SOURCE_SERVICE_TYPE_DTO(BcServiceGeneratorHolder.ElementType.DTO, AnySourceDTOGeneratorBc::new),
        ANY_SOURCE_SERVICE_TYPE_DAO(BcServiceGeneratorHolder.ElementType.DAO, AnySourceDAOGeneratorBc::new),
        ANY_SOURCE_SERVICE_TYPE_META(BcServiceGeneratorHolder.ElementType.META, AnySourceMetaGeneratorBc::new),
        ANY_SOURCE_SERVICE_TYPE_SERVICE(BcServiceGeneratorHolder.ElementType.SERVICE, AnySourceBcServiceGenerator::new),
        BC(BcServiceGeneratorHolder.ElementType.ENUM_BC, EnumBcPsiElementGeneratorBc::new)
        ;

        private final BcServiceGeneratorHolder.ElementType type;
        /**
         * Stored as a Supplier, so each generator is built on demand rather than when the enum
         * loads.
         */
        private final Supplier<ServicePsiElementGenerator<ElementGenerationContext>> factorySupplier;

        AnySourceGenerationType(BcServiceGeneratorHolder.ElementType type, Supplier<ServicePsiElementGenerator<ElementGenerationContext>> factorySupplier) {
            this.type = type;
            this.factorySupplier = factorySupplier;
        }

        @Override
        public BcServiceGeneratorHolder.ElementType type() {
            return type;
        }

        @Override
        public ServicePsiElementGenerator<ElementGenerationContext> factory() {
            // Calls the supplier each time, so every factory() call returns a new generator
            // instance.
            return factorySupplier.get();
        }
    }

    @Override
    public boolean isApplicable(Module module, BcDialogCreationData data) {
        // equals is called on the constant, so a null serviceType returns false.
        return ResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE.equals(data.serviceType());
    }

    @Override
    public List<GenerationType<ElementGenerationContext>> elementsToGenerate() {
        // The cast widens each constant to the interface type the list needs. values() keeps
        // declaration order, DTO first and BC last, and Stream.toList returns an unmodifiable
        // list.
        return Arrays.stream(AnySourceGenerationType.values()).map(type -> (GenerationType<ElementGenerationContext>) type).toList();
    }
}
