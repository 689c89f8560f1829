/*
 * Fills the template properties for generating a version-aware service class from
 * "PlatformVersionAwareService.java", adding parent entity, parent repository and setter names
 * when the bc has a parent. getterElement and setterElement bind the service class on the shared
 * element data. When the bc has a parent, updateElement also rewrites the existing service's
 * specification, entity creation and update methods through BcServiceMethodUpdaterUtils.
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator.versionaware;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.MessageType;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiQualifiedNamedElement;

import java.util.Optional;

import org.quanolin.intellij.community.common.util.BcServiceMethodUpdaterUtils;
import org.quanolin.intellij.community.common.util.JavaUtil;
import org.quanolin.intellij.community.common.util.ResponseServiceUtils;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.bc.service.TemplateProperties;
import org.quanolin.intellij.community.wigdet.bc.service.generator.AbstractBcServicePsiElementGenerator;
import org.quanolin.intellij.community.wigdet.bc.service.generator.ElementGenerationContext;
import org.quanolin.intellij.community.wigdet.bc.service.utils.JavaNameUtils;
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.TemplatesKt;

public class VersionAwareBcServiceGenerator extends AbstractBcServicePsiElementGenerator {

	@Override
	public void setCustomProperties(ElementGenerationContext context) {
		// SERVICE_NAME is set first because FILE_NAME is built from it two lines below.
		context.properties().setProperty(TemplateProperties.SERVICE_NAME.name(),
				JavaUtil.capitalizeFirstLetter(JavaNameUtils.getNameFromFQN(context.bcDialogCreationData().serviceClzName())));
		context.properties().setProperty(TemplateProperties.FILE_TEMPLATE_NAME.name(), "PlatformVersionAwareService.java");
		context.properties().setProperty(TemplateProperties.FILE_NAME.name(), context.properties().getProperty(TemplateProperties.SERVICE_NAME.name()) + ".java");
		// Properties.setProperty rejects null values, so a missing REPO_NAME becomes an empty
		// string instead of a decapitalized name.
		context.properties().setProperty(TemplateProperties.REPO_NAME_VAR.name(), Optional.ofNullable(context.properties().getProperty(TemplateProperties.REPO_NAME.name()))
				.map(JavaUtil::deCapitalizeFirstLetter)
				.orElse(""));
		context.properties().setProperty(TemplateProperties.PACKAGE_NAME.name(), context.properties().getProperty(TemplateProperties.SERVICE_PACKAGE.name()));
		// Generation cannot go on without an entity class, so a missing one stops it with a
		// RuntimeException.
		context.properties().setProperty(TemplateProperties.ENTITY_NAME.name(), Optional.ofNullable(context.elementBcData().entityClz())
				.map(PsiNamedElement::getName)
				.orElseThrow(() -> new RuntimeException("Cannot find entity name")));
		// The remaining properties are only needed when the bc has a parent; the parent's entity
		// is taken from the response service data found for the parent constant.
		Optional.ofNullable(context.elementBcData().parentBcEnum())
				.ifPresent(pbc -> {
					ResponseServiceUtils.ResponseServiceData responseServiceDataByBc = ResponseServiceUtils
							.getResponseServiceDataByBc(context.module().getProject(), context.module(), pbc);
					context.properties().setProperty(TemplateProperties.PARENT_ENTITY_FQN.name(), Optional.ofNullable(responseServiceDataByBc)
							.map(ResponseServiceUtils.ResponseServiceData::responseServiceEntityPsiClass)
							.map(PsiClass::getQualifiedName)
							.orElse(null));
					context.properties().setProperty(TemplateProperties.PARENT_ENTITY_NAME.name(), Optional.ofNullable(responseServiceDataByBc)
							.map(ResponseServiceUtils.ResponseServiceData::responseServiceEntityPsiClass)
							.map(PsiQualifiedNamedElement::getName)
							.map(JavaUtil::deCapitalizeFirstLetter)
							.orElse(null));
					// PARENT_REPO_FQN is only set when a parent repository class with a qualified
					// name exists, so otherwise the key stays absent.
					Optional.ofNullable(context.elementBcData().parentRepoClz())
							.map(PsiClass::getQualifiedName)
							.ifPresent(fqn -> context.properties().setProperty(TemplateProperties.PARENT_REPO_FQN.name(), fqn));
					// This reads PARENT_ENTITY_NAME set just above, so the order matters; for
					// example, a parent entity name of client gives setClient.
					context.properties().setProperty(TemplateProperties.SETTER_PARENT_ENTITY.name(),
							"set" + JavaUtil.capitalizeFirstLetter(context.properties().getProperty(TemplateProperties.PARENT_ENTITY_NAME.name())));
				});

	}

	@Override
	public PsiElement getterElement(ElementGenerationContext context) {
		return context.elementBcData().serviceClz();
	}

	@Override
	public void setterElement(ElementGenerationContext context, PsiElement element) {
		// Any element that is not a class, null included, is reported as a
		// PlatformValidationException shown as an info message.
		if (element instanceof PsiClass) {
			PsiClass psiClass = (PsiClass)element;
			context.elementBcData().setServiceClz(psiClass);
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
		// Only a child bc changes the service: the first lambda builds the statement added to the
		// specification method from the update data, the second supplies a new method from a
		// class's qualified name when one is needed. The method always returns null.
		if (context.elementBcData().parentBcEnum() != null) {
			BcServiceMethodUpdaterUtils.updateGetSpecificationOnService(context, sd -> JavaPsiFacade.getElementFactory(context.module().getProject())
							.createStatementFromText(TemplatesKt.getSpecificationUpdateMethod(sd.isParentBcVersionAware(),
											sd.bc(), sd.entity(), sd.fieldName()), null),
					psc -> TemplatesKt.getNewSpecificationMethod(psc.getQualifiedName()));

			BcServiceMethodUpdaterUtils.updateDoCreateEntityInService(context);
			BcServiceMethodUpdaterUtils.updateDoUpdateInService(context);
		}
		return null;
	}

}
