/*
 * Creates the business component's persistence entity class from the
 * PlatformVersionAwareBaseEntity.java template, then adds a field that links it to a parent
 * entity. setCustomProperties fills the shared ctx.properties() with the entity name, table name,
 * template, file and package, plus parent-entity values when a parent BC enum is set.
 * getterElement and setterElement read and store the created class in ctx.elementBcData().
 * updateElement then adds the parent link field to that class. updateElement takes
 * PARENT_ENTITY_TABLE only from the properties, so setCustomProperties must run before it.
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator.versionaware;

import static org.quanolin.intellij.community.wigdet.bc.service.TemplateProperties.*;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.ui.MessageType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiQualifiedNamedElement;

import java.util.List;
import java.util.Optional;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.common.util.ClassCommon;
import org.quanolin.intellij.community.common.util.FieldWithAnnotation;
import org.quanolin.intellij.community.common.util.JavaUtil;
import org.quanolin.intellij.community.common.util.ResponseServiceUtils;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.bc.service.TemplateProperties;
import org.quanolin.intellij.community.wigdet.bc.service.generator.AbstractBcServicePsiElementGenerator;
import org.quanolin.intellij.community.wigdet.bc.service.generator.ElementGenerationContext;
import org.quanolin.intellij.community.wigdet.bc.service.utils.JavaNameUtils;

public class VersionAwareEntityGeneratorBc extends AbstractBcServicePsiElementGenerator {

	@Override
	public void setCustomProperties(ElementGenerationContext ctx) {
		ctx.properties().setProperty(ENTITY_FQN.name(), ctx.bcDialogCreationData().entityClzName());
		ctx.properties()
				.setProperty(ENTITY_NAME.name(), JavaUtil.capitalizeFirstLetter(JavaNameUtils.getNameFromFQN(
						ctx.bcDialogCreationData().entityClzName())));
		// TABLE_NAME is derived from the ENTITY_NAME value just stored, so ENTITY_NAME must be set
		// first.
		ctx.properties().setProperty(TABLE_NAME.name(), JavaUtil.toUpperSnakeCase
				(ctx.properties().getProperty(ENTITY_NAME.name())));
		ctx.properties().setProperty(FILE_TEMPLATE_NAME.name(), "PlatformVersionAwareBaseEntity.java");
		ctx.properties().setProperty(FILE_NAME.name(), ctx.properties().getProperty(ENTITY_NAME.name()) + ".java");
		// ENTITY_PACKAGE is not set in this class, so it has to be in the properties already.
		ctx.properties().setProperty(PACKAGE_NAME.name(), ctx.properties().getProperty(ENTITY_PACKAGE.name()));
		// With no parent BC enum, none of the parent properties are touched.
		Optional.ofNullable(ctx.elementBcData().parentBcEnum()).ifPresent(pbc -> {
			ResponseServiceUtils.ResponseServiceData responseServiceDataByBc = ResponseServiceUtils
					.getResponseServiceDataByBc(
							ctx.module().getProject(),
							ctx.module(),
							pbc
					);
			// If no response service data or no entity class is found for the parent, the chain
			// yields null instead of failing.
			ctx.properties().setProperty(PARENT_ENTITY_FQN.name(), Optional.ofNullable(responseServiceDataByBc)
					.map(ResponseServiceUtils.ResponseServiceData::responseServiceEntityPsiClass)
					.map(PsiClass::getQualifiedName)
					.orElse(null));
			ctx.properties().setProperty(PARENT_ENTITY_NAME.name(), Optional.ofNullable(responseServiceDataByBc)
					.map(ResponseServiceUtils.ResponseServiceData::responseServiceEntityPsiClass)
					.map(PsiQualifiedNamedElement::getName)
					.map(JavaUtil::deCapitalizeFirstLetter)
					.orElse(null));
			// PARENT_ENTITY_TABLE is set only here; updateElement reads it for the join column
			// name.
			ctx.properties().setProperty(PARENT_ENTITY_TABLE.name(), Optional.ofNullable(responseServiceDataByBc)
					.map(ResponseServiceUtils.ResponseServiceData::responseServiceEntityPsiClass)
					.map(PsiQualifiedNamedElement::getName)
					.map(JavaUtil::toUpperSnakeCase)
					.orElse(null));
		});
	}

	@Override
	public PsiElement getterElement(ElementGenerationContext ctx) {
		// Returns the class that setterElement stored, or whatever the element data already holds.
		return ctx.elementBcData().entityClz();
	}

	@Override
	public void setterElement(ElementGenerationContext ctx, PsiElement element) {
		// A null element also fails instanceof, so it ends in the exception as well.
		if (element instanceof PsiClass) {
			ctx.elementBcData().setEntityClz((PsiClass) element);
			return;
		}
		throw new PlatformValidationException(
				"Generate not available",
				null,
				new IllegalStateException("Incorrect element type, expected class, actual: " + element),
				ctx.module().getProject(),
				MessageType.INFO,
				AllIcons.General.Warning
		);
	}

	@Override
	public PsiElement updateElement(ElementGenerationContext ctx) {
		// The lookup and the field insertion run inside a write command action because IntelliJ
		// allows PSI changes only within a write action.
		Optional.ofNullable(ctx.elementBcData().parentBcEnum()).ifPresent(
				pbc -> WriteCommandAction.runWriteCommandAction(
						ctx.module().getProject(),
						() -> {
							ResponseServiceUtils.ResponseServiceData responseServiceDataByBc = ResponseServiceUtils
									.getResponseServiceDataByBc(
											ctx.module().getProject(),
											ctx.module(),
											pbc
									);
							// The parent FQN and name are looked up again here, but the parent
							// table is not, so it keeps the value from setCustomProperties.
							ctx.properties().setProperty(PARENT_ENTITY_FQN.name(), Optional.ofNullable(responseServiceDataByBc)
									.map(ResponseServiceUtils.ResponseServiceData::responseServiceEntityPsiClass)
									.map(PsiClass::getQualifiedName)
									.orElse(null));
							ctx.properties().setProperty(PARENT_ENTITY_NAME.name(), Optional.ofNullable(responseServiceDataByBc)
									.map(ResponseServiceUtils.ResponseServiceData::responseServiceEntityPsiClass)
									.map(PsiQualifiedNamedElement::getName)
									.map(JavaUtil::deCapitalizeFirstLetter)
									.orElse(null));
							var psiClass = ctx.elementBcData().entityClz();
							FieldWithAnnotation fieldWithAnnotation = new FieldWithAnnotation();
							// The cached prefix qualifies the annotation names: a prefix P gives
							// "@P.ManyToOne".
							var persistenceVersionWithoutDot = Cache.getPersistenceVersionWithoutDot(ctx.module().getProject(),
									ctx.module());
							// parseBoolean returns false when the property is missing or is
							// anything other than "true" in any case, so the plain ID field is the
							// default.
							if (Boolean.parseBoolean(ctx.properties().getProperty(PARENT_VERSION_AWARE_CLASS.name()))) {
								// For a parent table ORDER, the join column becomes name=
								// "ORDER_ID", and the field type is the parent's fully qualified
								// class name.
								fieldWithAnnotation.setAnnotations(List.of(
										"@" + persistenceVersionWithoutDot + ".ManyToOne",
										"@" + persistenceVersionWithoutDot + ".JoinColumn(name= \""
												+ ctx.properties().getProperty(TemplateProperties.PARENT_ENTITY_TABLE.name())
												+ "_ID\")"));
								fieldWithAnnotation
										.setField("private " + ctx.properties().getProperty(PARENT_ENTITY_FQN.name()) + " "
												+ ctx.properties().getProperty(PARENT_ENTITY_NAME.name())
												+ ";");
								ClassCommon.addFieldWithAnnotaions(
										ctx.module().getProject(),
										psiClass,
										List.of(fieldWithAnnotation)
								);
							} else {
								// Without a version-aware parent, only a string key is added: a
								// parent name "order" gives "private String orderId;".
								fieldWithAnnotation.setAnnotations(List.of());
								fieldWithAnnotation
										.setField("private String " + ctx.properties().getProperty(PARENT_ENTITY_NAME.name())
												+ "Id;");
								ClassCommon.addFieldWithAnnotaions(
										ctx.module().getProject(),
										psiClass,
										List.of(fieldWithAnnotation)
								);
							}
						}
				)
		);
		// Always returns null; the work is the field added to the existing entity class.
		return null;
	}

}
