/*
 * Fills template properties for the any-source base DAO class and stores the produced class in the
 * context's daoClz. When a parent BC is present, it also extends the DAO's get-list method. The
 * DAO name comes from the dialog's service class name with the SERVICE postfix replaced by the DAO
 * postfix. updateElement delegates to BcServiceMethodUpdaterUtils and supplies a callback that
 * builds the PSI elements to insert.
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator.anysource;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.MessageType;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiParserFacade;

import java.util.ArrayList;
import java.util.List;

import org.quanolin.intellij.community.common.util.BcServiceMethodUpdaterUtils;
import org.quanolin.intellij.community.common.util.JavaUtil;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.bc.service.ElementPostfix;
import org.quanolin.intellij.community.wigdet.bc.service.TemplateProperties;
import org.quanolin.intellij.community.wigdet.bc.service.generator.AbstractBcServicePsiElementGenerator;
import org.quanolin.intellij.community.wigdet.bc.service.generator.ElementGenerationContext;
import org.quanolin.intellij.community.wigdet.bc.service.utils.JavaNameUtils;
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.TemplatesKt;

public class AnySourceDAOGeneratorBc extends AbstractBcServicePsiElementGenerator {

    @Override
    public void setCustomProperties(ElementGenerationContext context) {
        // Capitalization is applied to the full name before getNameFromFQN, so the simple name is
        // only certain to be capitalized by the second call on the DAO_NAME line.
        String daoName = JavaNameUtils.getNameFromFQN(JavaUtil.capitalizeFirstLetter(context.bcDialogCreationData().serviceClzName()));
        // The postfix check is case-sensitive, and stripping the postfix keeps the name from
        // carrying both postfixes. With a SERVICE postfix of n characters, the last n are cut
        // before the DAO postfix is appended.
        boolean hasServicePostfix = daoName.endsWith(ElementPostfix.SERVICE.getName());
        if (hasServicePostfix) {
            daoName = daoName.substring(0, daoName.length() - ElementPostfix.SERVICE.getName().length());
        }
        daoName = daoName + ElementPostfix.DAO.getName();
        context.properties().setProperty(TemplateProperties.DAO_NAME.name(), JavaUtil.capitalizeFirstLetter(daoName));

        context.properties().setProperty(TemplateProperties.FILE_TEMPLATE_NAME.name(), "PlatformAnySourceBaseDAO.java");
        // Reads the DAO_NAME set just above, so these two lines must stay in this order.
        context.properties().setProperty(TemplateProperties.FILE_NAME.name(), context.properties().getProperty(TemplateProperties.DAO_NAME.name()) + ".java");
        // DAO_PACKAGE must already be in the properties for PACKAGE_NAME to be filled.
        context.properties().setProperty(TemplateProperties.PACKAGE_NAME.name(), context.properties().getProperty(TemplateProperties.DAO_PACKAGE.name()));
    }

    @Override
    public PsiElement getterElement(ElementGenerationContext context) {
        return context.elementBcData().daoClz();
    }

    @Override
    public void setterElement(ElementGenerationContext context, PsiElement element) {
        // Non-class elements, null included, fall through to the exception below.
        if (element instanceof PsiClass psiClass) {
            context.elementBcData().setDaoClz(psiClass);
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
    public PsiClass updateElement(ElementGenerationContext context) {
        // Without a parent BC there is nothing to add, and the method returns null directly.
        if (context.elementBcData().parentBcEnum() != null) {
            BcServiceMethodUpdaterUtils.updateGetListInAnySourceDAO(
                    context,
                    sd -> {
                        final PsiElementFactory factory = JavaPsiFacade.getElementFactory(context.module().getProject());
                        final PsiParserFacade facade = PsiParserFacade.getInstance(context.module().getProject());
                        // The callback returns elements in insertion order: a blank line from the
                        // parser facade, the parent-entity comment, then the statement built from
                        // the template with sd. The factory and facade both come from the module's
                        // project.
                        PsiElement blankLine = facade.createWhiteSpaceFromText("\n\n");
                        List<PsiElement> statements = new ArrayList<>();
                        statements.add(blankLine);
                        statements.add(factory.createCommentFromText(TemplatesKt.getAnySourceDAOGetListParentEntityComment(), null));
                        statements.add(factory.createStatementFromText(TemplatesKt.getAnySourceDAOGetListParentEntity(sd), null));
                        return statements;
                    }
            );
        }
        // Returns null in every case; the DAO change happens through the utility call, not through
        // the return value.
        return null;
    }
}
