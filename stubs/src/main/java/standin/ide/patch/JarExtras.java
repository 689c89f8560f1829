// Stand-in for IntelliJ IDEA: the bodies of the static methods that JarPatch adds to the jar's trimmed classes.
package standin.ide.patch;

import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiElement;

public final class JarExtras {

  private JarExtras() {
  }

  /** ContainerUtil.findInstance: the first element that is an instance of the class, or null. */
  public static <T> T findInstance(Iterable<?> iterable, Class<T> aClass) {
    for (Object o : iterable) {
      if (aClass.isInstance(o)) return aClass.cast(o);
    }
    return null;
  }

  /** AnnotationUtil.isAnnotatingApplicable: whether the annotation class resolves where the element is. */
  public static boolean isAnnotatingApplicable(PsiElement elt, String annotationFQN) {
    return JavaPsiFacade.getInstance(elt.getProject()).findClass(annotationFQN, elt.getResolveScope()) != null;
  }
}
