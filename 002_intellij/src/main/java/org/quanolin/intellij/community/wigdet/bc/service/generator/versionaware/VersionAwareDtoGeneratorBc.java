/*
 * Fills the template properties for generating a version-aware DTO from
 * "PlatformVersionAwareBaseDTO.java", and binds the resulting class to the element data through
 * getterElement and setterElement. For a bc with a parent, updateElement changes the existing DTO
 * through BcServiceMethodUpdaterUtils instead of returning a new element.
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator.versionaware;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.MessageType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

import java.util.Properties;

import org.quanolin.intellij.community.common.util.BcServiceMethodUpdaterUtils;
import org.quanolin.intellij.community.common.util.JavaUtil;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.bc.service.TemplateProperties;
import org.quanolin.intellij.community.wigdet.bc.service.generator.AbstractBcServicePsiElementGenerator;
import org.quanolin.intellij.community.wigdet.bc.service.generator.ElementGenerationContext;
import org.quanolin.intellij.community.wigdet.bc.service.utils.JavaNameUtils;

public class VersionAwareDtoGeneratorBc extends AbstractBcServicePsiElementGenerator {

	@Override
	public void setCustomProperties(ElementGenerationContext context) {
		Properties properties = context.properties();
		// The DTO is placed in the package held in DTO_PACKAGE, which must already be in the
		// properties.
		properties.setProperty(TemplateProperties.PACKAGE_NAME.name(), properties.getProperty(TemplateProperties.DTO_PACKAGE.name()));
		properties.setProperty(TemplateProperties.DTO_NAME.name(),
				JavaUtil.capitalizeFirstLetter(JavaNameUtils.getNameFromFQN(context.bcDialogCreationData().dtoClzName())));
		properties.setProperty(TemplateProperties.FILE_TEMPLATE_NAME.name(), "PlatformVersionAwareBaseDTO.java");
		// FILE_NAME reads DTO_NAME set on the line above; a DTO name of OrderDTO gives
		// OrderDTO.java.
		properties.setProperty(TemplateProperties.FILE_NAME.name(), context.properties().get(TemplateProperties.DTO_NAME.name()) + ".java");
	}

	@Override
	public PsiElement getterElement(ElementGenerationContext context) {
		return context.elementBcData().dtoClz();
	}

	@Override
	public void setterElement(ElementGenerationContext context, PsiElement element) {
		// A non-class element, null included, is reported as a PlatformValidationException.
		if (element instanceof PsiClass) {
			PsiClass psiClass = (PsiClass)element;
			context.elementBcData().setDtoClz(psiClass);
		} else {
			final String errorMessage = "Incorrect element type, expected class, actual: "+ element;
			throw new PlatformValidationException("Generate not available",
					null,
					new IllegalStateException(errorMessage),
					context.module().getProject(),
					MessageType.INFO,
					AllIcons.General.Warning);
		}
	}

	@Override
	public PsiElement updateElement(ElementGenerationContext context) {
		// Only a child bc needs its DTO updated; the method returns null either way.
		if (context.elementBcData().parentBcEnum() != null) {
			BcServiceMethodUpdaterUtils.updateDTO(context);
		}
		return null;
	}

}
