/*
 * Builds the meta builder class for a business component from the
 * PlatformVersionAwareResponseMetaBuilder.java template. setCustomProperties derives the meta
 * class name from the service class name and stores it in ctx.properties() with the template, file
 * and package. setterElement stores the created class in ctx.elementBcData(), where getterElement
 * reads it. updateElement hands further changes to BcServiceMethodUpdaterUtils, but only when a
 * parent BC is set.
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator.versionaware;

import static org.quanolin.intellij.community.wigdet.bc.service.TemplateProperties.*;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.MessageType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

import org.quanolin.intellij.community.common.util.BcServiceMethodUpdaterUtils;
import org.quanolin.intellij.community.common.util.JavaUtil;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.bc.service.ElementPostfix;
import org.quanolin.intellij.community.wigdet.bc.service.generator.AbstractBcServicePsiElementGenerator;
import org.quanolin.intellij.community.wigdet.bc.service.generator.ElementGenerationContext;
import org.quanolin.intellij.community.wigdet.bc.service.utils.JavaNameUtils;

public class VersionAwareMetaGeneratorBc extends AbstractBcServicePsiElementGenerator {

	@Override
	public void setCustomProperties(ElementGenerationContext ctx) {
		// The IMPL postfix is removed first, then the SERVICE postfix, so a name ending in SERVICE
		// followed by IMPL loses both before META is appended.
		String metaName = ctx.bcDialogCreationData().serviceClzName().endsWith(ElementPostfix.IMPL.getName())
				? ctx.bcDialogCreationData().serviceClzName()
				.substring(0, ctx.bcDialogCreationData().serviceClzName().length() - ElementPostfix.IMPL.getName().length())
				: ctx.bcDialogCreationData().serviceClzName();
		// A name without the SERVICE postfix keeps its full text, and META is appended to it
		// unchanged.
		boolean hasServicePostfix = metaName.endsWith(ElementPostfix.SERVICE.getName());
		if (hasServicePostfix) {
			metaName = metaName.substring(0, metaName.length() - ElementPostfix.SERVICE.getName().length());
		}
		metaName = metaName + ElementPostfix.META.getName();
		// The simple name is taken after the postfixes are adjusted, then its first letter is
		// capitalized.
		ctx.properties().setProperty(META_NAME.name(), JavaUtil.capitalizeFirstLetter(JavaNameUtils.getNameFromFQN(metaName)));
		ctx.properties()
				.setProperty(FILE_TEMPLATE_NAME.name(), "PlatformVersionAwareResponseMetaBuilder.java");
		ctx.properties()
				.setProperty(FILE_NAME.name(), ctx.properties().getProperty(META_NAME.name()) + ".java");
		// META_PACKAGE is not set in this class and must be in the properties already.
		ctx.properties().setProperty(PACKAGE_NAME.name(), ctx.properties().getProperty(META_PACKAGE.name()));
	}

	@Override
	public PsiElement getterElement(ElementGenerationContext ctx) {
		return ctx.elementBcData().metaClz();
	}

	@Override
	public void setterElement(ElementGenerationContext ctx, PsiElement element) {
		// Anything other than a PsiClass, including null, ends in the exception below.
		if (element instanceof PsiClass) {
			ctx.elementBcData().setMetaClz((PsiClass) element);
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
		// Without a parent BC, the meta builder is left as generated.
		if (ctx.elementBcData().parentBcEnum() != null) {
			BcServiceMethodUpdaterUtils.updateDependentAndIndependentOnMetaBuilder(ctx);
		}
		return null;
	}


}
