/*
 * Fills template properties for the any-source meta builder class and keeps the produced class in
 * metaClz. When a parent BC is set, it adjusts the meta builder through
 * BcServiceMethodUpdaterUtils. The meta name is derived from the dialog's service class name with
 * the SERVICE postfix swapped for the META postfix, mirroring the DAO generator.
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
import org.quanolin.intellij.community.wigdet.bc.service.ElementPostfix;
import org.quanolin.intellij.community.wigdet.bc.service.TemplateProperties;
import org.quanolin.intellij.community.wigdet.bc.service.generator.AbstractBcServicePsiElementGenerator;
import org.quanolin.intellij.community.wigdet.bc.service.generator.ElementGenerationContext;
import org.quanolin.intellij.community.wigdet.bc.service.utils.JavaNameUtils;

public class AnySourceMetaGeneratorBc extends AbstractBcServicePsiElementGenerator {

    @Override
    public void setCustomProperties(ElementGenerationContext context) {
        // The full name is capitalized before getNameFromFQN, so the simple name is only certain
        // to be capitalized on the META_NAME line.
        String metaName = JavaNameUtils.getNameFromFQN(JavaUtil.capitalizeFirstLetter(context.bcDialogCreationData().serviceClzName()));
        // The check is case-sensitive; a trailing SERVICE postfix of n characters loses those n
        // characters before the META postfix is added.
        boolean hasServicePostfix = metaName.endsWith(ElementPostfix.SERVICE.getName());
        if (hasServicePostfix) {
            metaName = metaName.substring(0, metaName.length() - ElementPostfix.SERVICE.getName().length());
        }
        metaName = metaName + ElementPostfix.META.getName();
        context.properties().setProperty(TemplateProperties.META_NAME.name(), JavaUtil.capitalizeFirstLetter(metaName));
        context.properties().setProperty(TemplateProperties.FILE_TEMPLATE_NAME.name(), "PlatformAnySourceMetaBuilder.java");
        // Must follow the META_NAME line above; META_PACKAGE has to be present already for
        // PACKAGE_NAME to be filled.
        context.properties().setProperty(TemplateProperties.FILE_NAME.name(), context.properties().getProperty(TemplateProperties.META_NAME.name()) + ".java");
        context.properties().setProperty(TemplateProperties.PACKAGE_NAME.name(), context.properties().getProperty(TemplateProperties.META_PACKAGE.name()));
    }

    @Override
    public PsiElement getterElement(ElementGenerationContext context) {
        return context.elementBcData().metaClz();
    }

    @Override
    public void setterElement(ElementGenerationContext context, PsiElement element) {
        // Non-class elements and null lead to the validation exception.
        if (element instanceof PsiClass psiClass) {
            context.elementBcData().setMetaClz(psiClass);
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

        // Optional.of requires elementBcData to be non-null, and map turns a null parentBcEnum
        // into an empty Optional, so nothing is updated.
        Optional.of(context.elementBcData())
                .map(ElementGenerationContext.ElementBcData::parentBcEnum)
                .ifPresent(bc -> BcServiceMethodUpdaterUtils.updateDependentAndIndependentOnMetaBuilder(context));
        // Always null; the update works on the context, not through a returned element.
        return null;
    }
}
