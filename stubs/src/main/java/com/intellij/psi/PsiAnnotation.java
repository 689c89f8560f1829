// Stand-in for IntelliJ IDEA: shadow of the jar's PsiAnnotation interface (all its members kept) plus hasAttribute, written from the plugin's calls.
package com.intellij.psi;

import com.intellij.lang.jvm.JvmAnnotation;
import com.intellij.lang.jvm.annotation.JvmAnnotationAttribute;
import com.intellij.util.ArrayFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public interface PsiAnnotation extends JvmAnnotation, PsiAnnotationMemberValue {

  PsiAnnotation[] EMPTY_ARRAY = new PsiAnnotation[0];

  ArrayFactory<PsiAnnotation> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new PsiAnnotation[count];

  String DEFAULT_REFERENCED_METHOD_NAME = "value";

  PsiAnnotationParameterList getParameterList();

  String getQualifiedName();

  PsiJavaCodeReferenceElement getNameReferenceElement();

  PsiAnnotationMemberValue findAttributeValue(String attributeName);

  PsiAnnotationMemberValue findDeclaredAttributeValue(String attributeName);

  <T extends PsiAnnotationMemberValue> T setDeclaredAttributeValue(String attributeName, T value);

  PsiAnnotationOwner getOwner();

  /** The annotation interface this annotation refers to, or null when it does not resolve to one. */
  default PsiClass resolveAnnotationType() {
    PsiJavaCodeReferenceElement reference = getNameReferenceElement();
    PsiElement target = reference == null ? null : reference.resolve();
    return target instanceof PsiClass && ((PsiClass) target).isAnnotationType() ? (PsiClass) target : null;
  }

  /** The attributes written in the annotation. */
  default List<JvmAnnotationAttribute> getAttributes() {
    return Arrays.asList(getParameterList().getAttributes());
  }

  default boolean hasQualifiedName(String qualifiedName) {
    return Objects.equals(getQualifiedName(), qualifiedName);
  }

  /** True when the annotation sets this attribute explicitly (an unnamed value counts as "value"). */
  default boolean hasAttribute(String attributeName) {
    return findDeclaredAttributeValue(attributeName) != null;
  }

  enum TargetType {
    TYPE, FIELD, METHOD, PARAMETER, CONSTRUCTOR, LOCAL_VARIABLE, ANNOTATION_TYPE, PACKAGE, TYPE_USE,
    TYPE_PARAMETER, MODULE, RECORD_COMPONENT, UNKNOWN;

    public static final TargetType[] EMPTY_ARRAY = new TargetType[0];
  }
}
