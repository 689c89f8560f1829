/*
 * Supplies the generator set used when the dialog asks for a version-aware response service. The
 * nested enum pairs each element type with a constructor of its generator, and elementsToGenerate
 * hands out all of its constants in declaration order. isApplicable decides whether this set is
 * chosen for the given dialog data.
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator.versionaware;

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

public class VersionAwareElementsGenerator extends BcServiceGenerator {

	/**
	 * factory() calls the supplier, so each call returns a new generator instance and none of them
	 * are shared between runs.
	 */
	public enum VersionAwareGenerationType implements GenerationType<ElementGenerationContext> {
		VERSION_AWARE_ENTITY(BcServiceGeneratorHolder.ElementType.ENTITY, VersionAwareEntityGeneratorBc::new),
		VERSION_AWARE_REPO(BcServiceGeneratorHolder.ElementType.REPO, VersionAwareRepositoryGeneratorBc::new),
		/**
		 * Two constants share the REPO element type, so the type alone does not identify a
		 * generator.
		 */
		VERSION_AWARE_PARENT_REPO(BcServiceGeneratorHolder.ElementType.REPO, VersionAwareParentRepositoryGeneratorBc::new),
		VERSION_AWARE_DTO(BcServiceGeneratorHolder.ElementType.DTO, VersionAwareDtoGeneratorBc::new),
		VERSION_AWARE_META(BcServiceGeneratorHolder.ElementType.META, VersionAwareMetaGeneratorBc::new),
		VERSION_AWARE_SERVICE(BcServiceGeneratorHolder.ElementType.SERVICE, VersionAwareBcServiceGenerator::new),
		/**
		 * The enum holder step reuses the common bc constant generator.
		 */
		BC(BcServiceGeneratorHolder.ElementType.ENUM_BC, EnumBcPsiElementGeneratorBc::new)
		;

		private final BcServiceGeneratorHolder.ElementType type;
		private final Supplier<ServicePsiElementGenerator<ElementGenerationContext>> factorySupplier;

		VersionAwareGenerationType(BcServiceGeneratorHolder.ElementType type,
				Supplier<ServicePsiElementGenerator<ElementGenerationContext>> factorySupplier) {
			this.type = type;
			this.factorySupplier = factorySupplier;
		}

		@Override
		public BcServiceGeneratorHolder.ElementType type() {
			return type;
		}

		@Override
		public ServicePsiElementGenerator<ElementGenerationContext> factory() {
			return factorySupplier.get();
		}
	}

	@Override
	public boolean isApplicable(com.intellij.openapi.module.Module module, BcDialogCreationData data) {
		// The comparison is called on the constant, so a null service type gives false instead of
		// an exception.
		return ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE.equals(data.serviceType());
	}

	@Override
	public List<GenerationType<ElementGenerationContext>> elementsToGenerate() {
		// The cast widens each constant to the interface type the list needs; Stream.toList
		// returns a list that cannot be modified.
		return Arrays.stream(VersionAwareGenerationType.values()).map(type -> (GenerationType<ElementGenerationContext>) type).toList();
	}

}
