/*
 * Supplies default template-based generation of PSI elements. generateElement renders a file
 * template into a package directory, and updateCommonPropertyContext copies the names of already
 * generated classes into the context's Properties so later templates can refer to them.
 * createFromTemplate reads PACKAGE_NAME, FILE_TEMPLATE_NAME and FILE_NAME from those properties.
 * It then finds the module owning the package or its nearest existing parent, picks a source root
 * in that module, creates any missing package directories and renders the template there.
 * Subclasses can override setCustomProperties, updateElement and isApplicable, which by default do
 * nothing, return null and return true.
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPackage;

import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.bc.service.TemplateProperties;
import org.jetbrains.jps.model.java.JavaSourceRootType;

/**
 * Base class for generating psi elements
 */
public abstract class AbstractBcServicePsiElementGenerator implements ServicePsiElementGenerator<ElementGenerationContext> {

    @Override
    public PsiElement generateElement(ElementGenerationContext context) {
        return createFromTemplate(context);
    }

    @Override
    public void updateCommonPropertyContext(ElementGenerationContext context) {
        Properties properties = context.properties();
        // Each lookup goes through Optional, so a null elementBcData or a null class skips that
        // key and leaves any value already stored under it.
        Optional.of(context).map(ElementGenerationContext::elementBcData).map(ElementGenerationContext.ElementBcData::entityClz)
                .ifPresent(clz -> properties.setProperty(TemplateProperties.ENTITY_FQN.name(), clz.getQualifiedName()));
        Optional.of(context).map(ElementGenerationContext::elementBcData).map(ElementGenerationContext.ElementBcData::metaClz)
                .ifPresent(clz -> properties.setProperty(TemplateProperties.META_FQN.name(), clz.getQualifiedName()));
        Optional.of(context).map(ElementGenerationContext::elementBcData).map(ElementGenerationContext.ElementBcData::dtoClz)
                .ifPresent(clz -> properties.setProperty(TemplateProperties.DTO_FQN.name(), clz.getQualifiedName()));
        Optional.of(context).map(ElementGenerationContext::elementBcData).map(ElementGenerationContext.ElementBcData::repoClz)
                .ifPresent(clz -> properties.setProperty(TemplateProperties.REPO_FQN.name(), clz.getQualifiedName()));
        // These two store the simple name from getName, not a qualified name.
        Optional.of(context).map(ElementGenerationContext::elementBcData).map(ElementGenerationContext.ElementBcData::serviceClz)
                .ifPresent(clz -> properties.setProperty(TemplateProperties.SERVICE_NAME.name(), clz.getName()));
        Optional.of(context).map(ElementGenerationContext::elementBcData).map(ElementGenerationContext.ElementBcData::daoClz)
                .ifPresent(clz -> properties.setProperty(TemplateProperties.DAO_FQN.name(), clz.getQualifiedName()));
        // PARENT_BC gets the enum constant's simple name.
        Optional.of(context).map(ElementGenerationContext::elementBcData).map(ElementGenerationContext.ElementBcData::parentBcEnum)
                .ifPresent(clz -> properties.setProperty(TemplateProperties.PARENT_BC.name(), clz.getName()));
    }

    @Override
    public PsiElement updateElement(ElementGenerationContext context) {
        return null;
    }

    @Override
    public void setCustomProperties(ElementGenerationContext context) {
        //do nothing by default
    }

    @Override
    public boolean isApplicable(ElementGenerationContext elementGenerationContext) {
        return true;
    }

    /**
     * Walks the dotted name one segment at a time from root, reusing existing subdirectories and
     * creating missing ones; for "a.b" it returns root/a/b, making a and b only if they are
     * absent.
     */
    protected PsiDirectory createPackage(PsiDirectory root, String qualifiedName) {
        PsiDirectory current = root;
        for (String part : qualifiedName.split("\\.")) {
            PsiDirectory sub = current.findSubdirectory(part);
            current = (sub != null) ? sub : current.createSubdirectory(part);
        }
        return current;
    }

    protected VirtualFile getSourceRoot(Module module) {
        ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(module);
        List<VirtualFile> sourceRoots = moduleRootManager.getSourceRoots(JavaSourceRootType.SOURCE);
        // Prefers a source root whose directory is named java and otherwise takes the first one;
        // with no source roots, get(0) throws, and createFromTemplate turns that into
        // PlatformValidationException.
        return sourceRoots.stream().filter(sr -> sr.getName().equals("java")).findFirst().orElseGet(() -> sourceRoots.get(0));
    }

    protected PsiElement createFromTemplate(ElementGenerationContext context) {
        try {
            Properties properties = context.properties();
            String packageName = String.valueOf(properties.get(TemplateProperties.PACKAGE_NAME.name()));
            String templateName = properties.getProperty(TemplateProperties.FILE_TEMPLATE_NAME.name());
            String fileName = properties.getProperty(TemplateProperties.FILE_NAME.name());
            // The template is looked up by the name stored in the properties, so
            // FILE_TEMPLATE_NAME must be set before this runs.
            FileTemplate template = FileTemplateManager.getInstance(context.module().getProject()).getJ2eeTemplate(templateName);
            // The target module is the one owning the package, which need not be context.module(),
            // so the file can land in another module.
            Module module = getModuleForPackageName(context.module().getProject(), packageName);
            VirtualFile sourceRoot = getSourceRoot(module);
            PsiDirectory psiDirectory = createPackage(PsiManager.getInstance(module.getProject()).findDirectory(sourceRoot), packageName);
            return FileTemplateUtil.createFromTemplate(template, fileName, properties, psiDirectory);
        } catch (Exception e) {
            // Every failure in the steps above is rethrown with the file name and the navigatable
            // element, so the user sees which file could not be made.
            throw new PlatformValidationException("Cannot create " + context.properties().getProperty(TemplateProperties.FILE_NAME.name()), context.navigatablePsiElement(), e, context.module().getProject());
        }
    }

    /**
     * Return Module for package name, falling back to the nearest existing parent package
     */
    public static Module getModuleForPackageName(Project project, String packageName) {
        // If the package exists and maps to a module, that module is returned directly. Otherwise
        // the parent walk runs.
        var psiPackage = JavaPsiFacade.getInstance(project).findPackage(packageName);
        if (psiPackage != null) {
            Module module = getModuleForPackageName(psiPackage);
            if (module != null) {
                return module;
            }
        }

        // Walks up the package name, dropping the last segment each time: for "a.b.c" it tries
        // "a.b.c", then "a.b", then "a", and returns null when none of them maps to a module.
        String pn = packageName;
        while (!pn.isBlank()) {
            var pck = JavaPsiFacade.getInstance(project).findPackage(pn);
            if (pck != null) {
                Module module = getModuleForPackageName(pck);
                if (module != null) {
                    return module;
                }
            }
            int lastDot = pn.lastIndexOf('.');
            pn = lastDot < 0 ? "" : pn.substring(0, lastDot);
        }
        return null;
    }

    private static Module getModuleForPackageName(PsiPackage psiPackage) {
        PsiDirectory[] directories = psiPackage.getDirectories();

        // A package with no directories gives no module; otherwise the module of the first
        // directory is used, even when the package spans several modules.
        if (directories.length == 0) {
            return null;
        }
        return ModuleUtilCore.findModuleForPsiElement(directories[0]);
    }

}
