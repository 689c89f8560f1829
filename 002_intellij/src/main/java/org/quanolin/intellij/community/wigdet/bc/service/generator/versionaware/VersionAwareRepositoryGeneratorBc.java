/*
 * Generates the repository class from the PlatformVersionAwareRepository.java template, using
 * REPO_NAME and REPO_PACKAGE already present in ctx.properties() for the file name and package.
 * The created class is stored in and read from ctx.elementBcData(). Unlike the parent repository,
 * this generator needs only a module that contains a repository.
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator.versionaware;

import static org.quanolin.intellij.community.wigdet.bc.service.TemplateProperties.*;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.MessageType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.bc.service.generator.AbstractBcServicePsiElementGenerator;
import org.quanolin.intellij.community.wigdet.bc.service.generator.ElementGenerationContext;
import org.quanolin.intellij.community.wigdet.bc.service.utils.RepositoryUtils;

public class VersionAwareRepositoryGeneratorBc extends AbstractBcServicePsiElementGenerator {

	@Override
	public void setCustomProperties(ElementGenerationContext ctx) {
		ctx.properties()
				.setProperty(FILE_TEMPLATE_NAME.name(), "PlatformVersionAwareRepository.java");
		// For a REPO_NAME of X, the generated file is named X.java.
		ctx.properties()
				.setProperty(FILE_NAME.name(), ctx.properties().getProperty(REPO_NAME.name()) + ".java");
		ctx.properties()
				.setProperty(PACKAGE_NAME.name(), ctx.properties().getProperty(REPO_PACKAGE.name()));
	}

	@Override
	public PsiElement getterElement(ElementGenerationContext ctx) {
		return ctx.elementBcData().repoClz();
	}

	@Override
	public void setterElement(ElementGenerationContext ctx, PsiElement element) {
		// Anything other than a PsiClass, including null, ends in the exception below.
		if (element instanceof PsiClass) {
			ctx.elementBcData().setRepoClz((PsiClass) element);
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
	public boolean isApplicable(ElementGenerationContext ctx) {
		// No parent BC is needed here; only the module's repository check decides.
		return RepositoryUtils.isContainRepository(ctx.module());
	}

}
