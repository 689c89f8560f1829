/*
 * Prepares template properties for the any-source version-aware service class and records the
 * resulting class in the context. setCustomProperties derives the service name from the dialog's
 * service class name and points the template at PlatformAnySourceVersionAwareService.java. When a
 * parent BC is set, it looks up that BC's response service data to add the parent entity's
 * qualified and decapitalized names. getterElement and setterElement read and write serviceClz in
 * the shared ElementBcData.
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator.anysource;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.MessageType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiQualifiedNamedElement;

import java.util.Optional;

import org.quanolin.intellij.community.common.util.JavaUtil;
import org.quanolin.intellij.community.common.util.ResponseServiceUtils;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.bc.service.TemplateProperties;
import org.quanolin.intellij.community.wigdet.bc.service.generator.AbstractBcServicePsiElementGenerator;
import org.quanolin.intellij.community.wigdet.bc.service.generator.ElementGenerationContext;
import org.quanolin.intellij.community.wigdet.bc.service.utils.JavaNameUtils;

public class AnySourceBcServiceGenerator extends AbstractBcServicePsiElementGenerator {

    @Override
    public void setCustomProperties(ElementGenerationContext context) {
        // The simple name from getNameFromFQN is capitalized, so a returned name orderService
        // becomes OrderService.
        context.properties().setProperty(TemplateProperties.SERVICE_NAME.name(), JavaUtil.capitalizeFirstLetter(JavaNameUtils.getNameFromFQN(context.bcDialogCreationData().serviceClzName())));
        context.properties().setProperty(TemplateProperties.FILE_TEMPLATE_NAME.name(), "PlatformAnySourceVersionAwareService.java");
        // Must run after SERVICE_NAME is stored above, since the file name is that value plus
        // .java, e.g. OrderService.java.
        context.properties().setProperty(TemplateProperties.FILE_NAME.name(), context.properties().getProperty(TemplateProperties.SERVICE_NAME.name()) + ".java");
        // Copies SERVICE_PACKAGE, so that property must already be present in the context
        // properties before this generator runs.
        context.properties().setProperty(TemplateProperties.PACKAGE_NAME.name(), context.properties().getProperty(TemplateProperties.SERVICE_PACKAGE.name()));

        Optional.ofNullable(context.elementBcData().parentBcEnum()).ifPresent(
                pbc -> {
                    // The parent BC is resolved to its response service data within the context's
                    // module and project; a null result leaves both parent properties unset.
                    var responseServiceDataByBc = ResponseServiceUtils.getResponseServiceDataByBc(
                            context.module().getProject(),
                            context.module(),
                            pbc
                    );

                    if (responseServiceDataByBc != null) {
                        // The entity class's qualified name goes into PARENT_ENTITY_FQN.
                        // PARENT_ENTITY_NAME below gets its simple name with the first letter
                        // lowered, e.g. an entity named Order gives order.
                        context.properties()
                                .setProperty(
                                        TemplateProperties.PARENT_ENTITY_FQN.name(),
                                        Optional.of(responseServiceDataByBc)
                                                .map(ResponseServiceUtils.ResponseServiceData::responseServiceEntityPsiClass)
                                                .map(PsiClass::getQualifiedName)
                                                .orElse(null)
                                );

                        context.properties()
                                .setProperty(
                                        TemplateProperties.PARENT_ENTITY_NAME.name(),
                                        Optional.of(responseServiceDataByBc)
                                                .map(ResponseServiceUtils.ResponseServiceData::responseServiceEntityPsiClass)
                                                .map(PsiQualifiedNamedElement::getName)
                                                .map(JavaUtil::deCapitalizeFirstLetter)
                                                .orElse(null)
                                );
                    }
                }
        );

    }

    @Override
    public PsiElement getterElement(ElementGenerationContext context) {
        return context.elementBcData().serviceClz();
    }

    @Override
    public void setterElement(ElementGenerationContext context, PsiElement element) {
        // Only a PsiClass is accepted; it is stored as serviceClz, so later getterElement calls
        // return it.
        if (element instanceof PsiClass psiClass) {
            context.elementBcData().setServiceClz(psiClass);
            return;
        }
        // Any other element, including null, fails the instanceof test and ends in a
        // PlatformValidationException whose cause names the actual element.
        throw new PlatformValidationException(
                "Generate not available",
                null,
                new IllegalStateException("Incorrect element type, expected class, actual: " + element),
                context.module().getProject(),
                MessageType.INFO,
                AllIcons.General.Warning
        );
    }
}
