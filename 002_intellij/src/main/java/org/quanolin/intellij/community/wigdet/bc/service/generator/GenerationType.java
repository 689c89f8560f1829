/*
 * Pairs a BcServiceGeneratorHolder element kind with factory(), which supplies the generator that
 * builds that element.
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator;

import org.quanolin.intellij.community.wigdet.bc.service.BcServiceGeneratorHolder;

public interface GenerationType<T> {

    BcServiceGeneratorHolder.ElementType type();

    ServicePsiElementGenerator<T> factory();

}
