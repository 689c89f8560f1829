/*
 * Defines a generator over dialog data T, result D and context C: isApplicable selects a
 * generator, createElements builds the result, and elementsToGenerate returns its GenerationType
 * entries.
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator;

import com.intellij.openapi.module.Module;
import com.intellij.psi.NavigatablePsiElement;

import java.util.List;

public abstract class AbstractBcServiceGenerator<T, D, C> {

    public abstract D createElements(Module module, T bcDialogCreationData, NavigatablePsiElement navigatablePsiElement) throws Exception;

    public abstract boolean isApplicable(Module module, T bcDialogCreationData);

    public abstract List<GenerationType<C>> elementsToGenerate();

}
