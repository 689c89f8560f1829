/*
 * Generates the parent repository class from the PlatformVersionAwareParentRepository.java
 * template. isApplicable limits this to modules that contain a repository and whose parent BC is a
 * version-aware response service. The file name and package come from PARENT_REPO_NAME and
 * REPO_PACKAGE, which must already be in ctx.properties(). The created class is stored in
 * ctx.elementBcData().
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator.versionaware;

import static org.quanolin.intellij.community.wigdet.bc.service.TemplateProperties.*;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.MessageType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

import org.quanolin.intellij.community.common.util.ResponseServiceUtils;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.bc.service.generator.AbstractBcServicePsiElementGenerator;
import org.quanolin.intellij.community.wigdet.bc.service.generator.ElementGenerationContext;
import org.quanolin.intellij.community.wigdet.bc.service.utils.RepositoryUtils;

public class VersionAwareParentRepositoryGeneratorBc extends AbstractBcServicePsiElementGenerator {

	@Override
	public void setCustomProperties(ElementGenerationContext ctx) {
		ctx.properties()
				.setProperty(FILE_TEMPLATE_NAME.name(), "PlatformVersionAwareParentRepository.java");
		ctx.properties()
				.setProperty(FILE_NAME.name(), ctx.properties().getProperty(PARENT_REPO_NAME.name()) + ".java");
		ctx.properties().setProperty(PACKAGE_NAME.name(), ctx.properties().getProperty(REPO_PACKAGE.name()));
	}

	@Override
	public boolean isApplicable(ElementGenerationContext ctx) {
		// The checks short-circuit, so the null parent enum is never passed to the version-aware
		// check.
		return ctx.elementBcData().parentBcEnum() != null && RepositoryUtils.isContainRepository(ctx.module())
				&& ResponseServiceUtils.isVersionAwareResponseService(ctx.elementBcData().parentBcEnum(),
				ctx.module().getProject(),
				ctx.module()
		);
	}

	@Override
	public PsiElement getterElement(ElementGenerationContext ctx) {
		return ctx.elementBcData().parentRepoClz();
	}

	@Override
	public void setterElement(ElementGenerationContext ctx, PsiElement element) {
		// Anything other than a PsiClass, including null, is rejected with the exception below.
		if (element instanceof PsiClass) {
			ctx.elementBcData().setParentRepoClz((PsiClass) element);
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

}
