/*
 * Fills template properties for the any-source base DTO class and records the produced class as
 * dtoClz. Unlike the DAO and meta generators, it takes the DTO name from the dialog's DTO class
 * name, not from the service name. updateElement acts only when a parent BC is set, delegating to
 * BcServiceMethodUpdaterUtils.updateDTO.
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator.anysource;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.MessageType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

import java.util.Optional;

import org.quanolin.intellij.community.common.util.BcServiceMethodUpdaterUtils;
import org.quanolin.intellij.community.common.util.JavaUtil;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.bc.service.TemplateProperties;
import org.quanolin.intellij.community.wigdet.bc.service.generator.AbstractBcServicePsiElementGenerator;
import org.quanolin.intellij.community.wigdet.bc.service.generator.ElementGenerationContext;
import org.quanolin.intellij.community.wigdet.bc.service.utils.JavaNameUtils;

public class AnySourceDTOGeneratorBc extends AbstractBcServicePsiElementGenerator {

    @Override
    public void setCustomProperties(ElementGenerationContext context) {
        context.properties().setProperty(TemplateProperties.FILE_TEMPLATE_NAME.name(), "PlatformAnySourceBaseDTO.java");
        // getNameFromFQN runs before capitalization here, so the simple name itself gets its first
        // letter raised.
        context.properties().setProperty(TemplateProperties.DTO_NAME.name(), JavaUtil.capitalizeFirstLetter(JavaNameUtils.getNameFromFQN(context.bcDialogCreationData().dtoClzName())));
        // Depends on DTO_NAME from the previous line; DTO_PACKAGE must already be set for the
        // package line.
        context.properties().setProperty(TemplateProperties.FILE_NAME.name(), context.properties().getProperty(TemplateProperties.DTO_NAME.name()) + ".java");
        context.properties().setProperty(TemplateProperties.PACKAGE_NAME.name(), context.properties().getProperty(TemplateProperties.DTO_PACKAGE.name()));
    }

    @Override
    public PsiElement getterElement(ElementGenerationContext context) {
        return context.elementBcData().dtoClz();
    }

    @Override
    public void setterElement(ElementGenerationContext context, PsiElement element) {
        // Only a PsiClass is stored; anything else, including null, raises the validation
        // exception.
        if (element instanceof PsiClass psiClass) {
            context.elementBcData().setDtoClz(psiClass);
            return;
        }
        throw new PlatformValidationException(
                "Generate not available",
                null,
                new IllegalStateException("Incorrect element type, expected class, actual: " + element),
                context.module().getProject(),
                MessageType.INFO,
                AllIcons.General.Warning
        );
    }

    @Override
    public PsiElement updateElement(ElementGenerationContext context) {
        // ofNullable turns a missing parent BC into a no-op; the lambda ignores pbc and passes the
        // whole context.
        Optional.ofNullable(
                context.elementBcData()
                        .parentBcEnum()
        ).ifPresent(
                pbc -> BcServiceMethodUpdaterUtils.updateDTO(context)

        );

        // Always null; callers get no element back from this update.
        return null;
    }
}
