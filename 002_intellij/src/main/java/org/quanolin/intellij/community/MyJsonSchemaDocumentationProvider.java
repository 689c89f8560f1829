/*
 * Extends the JSON schema documentation provider and hands doc generation unchanged to the
 * inherited implementation, so it returns whatever the base class returns.
 */
package org.quanolin.intellij.community;

import com.intellij.psi.PsiElement;
import com.jetbrains.jsonSchema.impl.JsonSchemaDocumentationProvider;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class MyJsonSchemaDocumentationProvider extends JsonSchemaDocumentationProvider {

    @Nullable
    @Nls
    @Override
    public String generateDoc(PsiElement element, @Nullable PsiElement originalElement) {
        return super.generateDoc(element, originalElement);
    }
}
