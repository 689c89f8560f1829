/*
 * Static helpers for an IntelliJ plugin: PSI queries on fields and classes (direct parent,
 * annotations, generic type arguments, collections of entity or embedded classes), string
 * conversions for identifiers, URL parts and display text, and balloon popups, including wrappers
 * that turn PlatformValidationException into a popup. All generic lookups go through
 * getGenericType or getGenericClass, which check the index against the type's parameters; the
 * "Last" variants pass parameters.length - 1. Entity and embedded checks build the annotation name
 * from a prefix that Cache gives per project and module. The only state is the constant lookup
 * tables.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.util.text.Strings;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiType;
import com.intellij.psi.codeStyle.NameUtil;
import com.intellij.psi.util.PsiUtil;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.popup.PopupFactoryImpl;

import java.awt.MouseInfo;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.swing.JFrame;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.fields.StandardFieldType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Класс для взаимодействия с интерфейсом Java или с помощью него
 */
public class JavaFacade {

	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private JavaFacade() {
	}

	/**
	 * Only the direct parent is examined, not further ancestors; null comes back when the element
	 * or its parent is null, or when the parent is not an instance of aClass.
	 */
	@Nullable
	public static <T extends PsiElement> T getSafeParent(@Nullable PsiElement element, @NotNull Class<T> aClass) {
		if (element == null) return null;
		var parent = element.getParent();
		if (parent == null) return null;
		if (aClass.isInstance(parent)) {
			return aClass.cast(parent);
		}
		return null;
	}

	/**
	 * Types are matched by exact qualified name, and Map is included even though it is not a
	 * Collection, so Map fields also count as collections in hasCollectionAsSuperClass.
	 */
	private static final List<String> COLLECTIONS_AND_MAP_QUALIFIED_NAME = List.of(
			"java.util.Map", "java.util.Collection", "java.util.List", "java.util.Set"
	);

	/**
	 * Maps each primitive keyword to its wrapper's canonical name, for example "int" to
	 * "java.lang.Integer"; "void" has no entry.
	 */
	private static final Map<String, String> MAP_OF_PRIMITIVE_TYPES = Map.of(
			"long", Long.class.getCanonicalName(),
			"int", Integer.class.getCanonicalName(),
			"short", Short.class.getCanonicalName(),
			"byte", Byte.class.getCanonicalName(),
			"double", Double.class.getCanonicalName(),
			"float", Float.class.getCanonicalName(),
			"boolean", Boolean.class.getCanonicalName(),
			"char", Character.class.getCanonicalName()
	);

	public static final String MAP = "java.util.Map";

	/**
	 * Проверка на наличие аннотации на поле pdsPsiField
	 */
	@NotNull
	public static Boolean hasAnnotations(@Nullable PsiField pdsPsiField, @Nullable String... annotationFQN) {
		// A null varargs array gives false, null names are skipped, and the first annotation
		// present returns true, so any one listed name is enough.
		if (pdsPsiField == null || Objects.isNull(annotationFQN)) return false;
		for (String s : annotationFQN) {
			if (s != null && pdsPsiField.hasAnnotation(s)) return true;
		}
		return false;
	}

	@NotNull
	public static Boolean isEntity(@Nullable PsiClass aClass, @NotNull Module module) {
		if (Objects.isNull(aClass)) return false;
		// ".Entity" supplies the separating dot, so the prefix from Cache is joined without one of
		// its own.
		var persistenceVersion = Cache.getPersistenceVersionWithoutDot(aClass.getProject(), module);
		return aClass.hasAnnotation(persistenceVersion + ".Entity");
	}

	@NotNull
	public static Boolean isEmbedded(@Nullable PsiClass aClass, @NotNull Module module) {
		if (Objects.isNull(aClass)) return false;
		var persistenceVersion = Cache.getPersistenceVersionWithoutDot(aClass.getProject(), module);
		return aClass.hasAnnotation(persistenceVersion + ".Embedded");
	}

	@Nullable
	public static PsiClass getClassByField(@Nullable PsiField field) {
		if (field == null) return null;
		// Null for primitive, array or unresolvable field types, since only class types are
		// resolved.
		return PsiUtil.resolveClassInClassTypeOnly(field.getType());
	}

	@NotNull
	public static Optional<PsiType> getTypeFromGeneric(@Nullable PsiType psiType, @NotNull Integer genericClassNumber) {
		if (Objects.isNull(psiType)) return Optional.empty();
		if (psiType instanceof PsiClassType psiClassType) {
			// The index is zero-based: for Map<String, Long> an index of 1 yields the Long type.
			return getGenericType(psiClassType, genericClassNumber);
		}
		return Optional.empty();
	}

	@NotNull
	public static Optional<PsiClass> getClassFromGeneric(@Nullable PsiField pdsPsiField, @NotNull Integer genericClassNumber) {
		if (Objects.isNull(pdsPsiField) || Objects.isNull(pdsPsiField.getContainingClass())) return Optional.empty();
		if (pdsPsiField.getType() instanceof PsiClassType psiClassType) {
			return getGenericClass(psiClassType, genericClassNumber);
		}
		return Optional.empty();
	}

	@NotNull
	public static Optional<PsiType> getTypeFromGenericLast(@Nullable PsiType psiType) {
		if (Objects.isNull(psiType)) return Optional.empty();
		// For a raw type the index is -1, but getGenericType returns empty on zero parameters
		// before indexing, so the array is never read at -1.
		if (psiType instanceof PsiClassType psiClassType) return getGenericType(psiClassType, psiClassType.getParameters().length - 1);
		return Optional.empty();
	}

	/**
	 * Resolves the generic parameter at the given index.
	 */
	@NotNull
	private static Optional<PsiClass> getGenericClass(@NotNull PsiClassType psiClassType, @NotNull Integer genericClassNumber) {
		var genericTypes = psiClassType.getParameters();
		// Empty when there are no type parameters, when the index is past them, or when the
		// requested one is not a class type, such as a wildcard or an array.
		if (genericTypes.length <= 0 || genericTypes.length <= genericClassNumber || ! (genericTypes[genericClassNumber] instanceof PsiClassType)) return Optional.empty();
		var newPsiClassType = (PsiClassType) genericTypes[genericClassNumber];
		// resolve() gives null when the class cannot be found, which becomes an empty Optional.
		return Optional.ofNullable(newPsiClassType.resolve());
	}

	@NotNull
	private static Optional<PsiType> getGenericType(@NotNull PsiClassType psiClassType, @NotNull Integer genericClassNumber) {
		var genericTypes = psiClassType.getParameters();
		if (genericTypes.length <= 0 || genericTypes.length <= genericClassNumber) return Optional.empty();
		// Unlike getGenericClass, any kind of type argument is returned, including wildcards and
		// arrays.
		return Optional.ofNullable(genericTypes[genericClassNumber]);
	}

	@NotNull
	public static Optional<PsiClass> getClassFromGenericLast(@Nullable PsiField pdsPsiField) {
		if (Objects.isNull(pdsPsiField) || Objects.isNull(pdsPsiField.getContainingClass())) return Optional.empty();
		if (pdsPsiField.getType() instanceof PsiClassType psiClassType) {
			// List<Order> yields Order, and Map<String, Order> yields the value class Order.
			return getGenericClass(psiClassType, psiClassType.getParameters().length - 1);
		}
		return Optional.empty();
	}

	@NotNull
	public static Optional<PsiClass> getClassConstructorFirstArgClassOrNull(@NotNull PsiElement context) {
		// The top-level class is used, not the nearest one, so an element in a nested class
		// searches the outer class; only the first declared constructor and its first parameter
		// are consulted, and a non-class parameter type gives empty.
		var dtoClass = PsiUtil.getTopLevelClass(context);
		if (dtoClass == null) return Optional.empty();
		var constructors = dtoClass.getConstructors();
		if (constructors.length == 0) return Optional.empty();
		var constructor = constructors[0];
		var params = constructor.getParameterList();
		if (params.isEmpty()) return Optional.empty();
		var param = params.getParameter(0);
		if (param == null) return Optional.empty();
		var type = param.getType();
		return Optional.ofNullable(PsiUtil.resolveClassInClassTypeOnly(type));
	}

	@NotNull
	public static Boolean isFieldCollectionWithGenericEntityOrEmbeddable(@Nullable PsiField field, @NotNull Module module) {
		if (field == null) return false;
		if (!(field.getType() instanceof PsiClassType)) return false;
		PsiClass psiClassFromType = ((PsiClassType) field.getType()).resolve();
		// getSupers lists only direct superclass and interfaces, so a class reaching Collection
		// only through deeper ancestors is not accepted here.
		if (psiClassFromType == null || psiClassFromType.getQualifiedName() == null || !hasCollectionAsSuperClass(psiClassFromType))
			return false;

		// The last type argument decides, so for a Map field the value type, not the key type,
		// must be an entity or embedded class.
		var psiClassGeneric = getClassFromGenericLast(field).orElse(null);
		if (psiClassGeneric == null) return false;

		return isEntity(psiClassGeneric, module) || isEmbedded(psiClassGeneric, module);
	}

	@NotNull
	public static Boolean isMultiValueField(@NotNull String pkg, @NotNull PsiField field) {
		// The whole canonical text is compared ignoring case; with pkg "a.b" the type must read
		// "a.b.core.dto.multivalue.MultivalueField", and text carrying type arguments does not
		// match.
		return field.getType().getCanonicalText().equalsIgnoreCase(pkg + ".core.dto.multivalue.MultivalueField");
	}

	private static boolean hasCollectionAsSuperClass(@NotNull PsiClass psiClass) {
		if (isCollection(psiClass)) return true;
		return Arrays.stream(psiClass.getSupers())
				.filter(Objects::nonNull)
				.map(PsiClass::getQualifiedName)
				.anyMatch(COLLECTIONS_AND_MAP_QUALIFIED_NAME::contains);
	}

	@SafeVarargs
	public static <T> T firstNonNull(T... obj) {
		for (var value : obj) {
			if (value != null) return value;
		}
		return null;
	}

	/**
	 * Only PlatformValidationException is caught: its popup is shown, then its wrapped original
	 * exception, if any, is rethrown, otherwise it ends there; other exceptions pass through
	 * untouched.
	 */
	public static void withPrettyExceptionAndRethrow(Runnable runnable) throws Throwable {
		try {
			runnable.run();
		} catch (PlatformValidationException platformValidationException) {
			platformValidationException.showPopupWithLinks();
			if (platformValidationException.getOrigException() != null) {
				throw platformValidationException.getOrigException();
			}
		}
	}

	/**
	 * Exceptions from the runnable end in a popup and are not rethrown; anything else is wrapped
	 * with msg, or the fallback text when msg is null. Errors are not caught.
	 */
	public static void withPrettyException(@NotNull Project project, @Nullable String msg, @NotNull Runnable runnable) {
		try {
			runnable.run();
		} catch (PlatformValidationException verr) {
			verr.showPopupWithLinks();
		} catch (Exception e) {
			var fallBackMsg = Optional.ofNullable(msg).orElse("Operation was not finished successfully");
			new PlatformValidationException(fallBackMsg, null, e, project).showPopupWithLinks();
		}
	}

	/**
	 * Метод возвращает часть input, который можно использовать в качетсве
	 * части url
	 */
	public static String toUrlParamFriendly(@NotNull String input) {
		// Keeps each character that URL encoding leaves unchanged: "a b/c" becomes "abc", because
		// a space encodes to "+" and "/" to "%2F".
		var result = new StringBuilder();
		input
				.chars()
				.mapToObj(i -> String.valueOf((char) i))
				.filter(s -> Objects.equals(URLEncoder.encode(s, StandardCharsets.UTF_8), s))
				.forEach(result::append);
		return result.toString();
	}

	public static String toHumanText(String origText) {
		// Splits into words at case changes, capitalizes each and joins with spaces, so
		// "firstName" gives "First Name".
		return NameUtil.splitWords(origText, ' ', Strings::capitalize).trim();
	}

	/**
	 * Skips characters up to the first letter, lowercases that letter, then keeps only letters and
	 * digits: "9 Order-Id" gives "orderId". Input without letters gives "", not "_".
	 */
	public static String convertToJavaIdentifier(String origString) {
		if (origString == null || origString.isEmpty()) {
			return "_";
		}
		var javaId = new StringBuilder();
		for (int i = 0; i < origString.length(); i++) {
			var c = origString.charAt(i);
			if (javaId.isEmpty()) {
				if (Character.isLetter(c)) {
					javaId.append(Character.toLowerCase(c));
				}
			} else if (Character.isLetterOrDigit(c)) {
				javaId.append(c);
			}
		}
		return javaId.toString();
	}

	/**
	 * Removes at most one leading and one trailing double quote: "\"abc\"" gives "abc", and a
	 * single quote character alone gives "".
	 */
	public static String removeBuckets(String text) {
		if (text == null || text.isEmpty()) {
			return "_";
		}
		if (text.startsWith("\"")) {
			text = text.substring(1);
		}
		if (text.endsWith("\"")) {
			text = text.substring(0, text.length() - 1);
		}
		return text;
	}

	public static void showSuccessNotification(Project project, String htmlContent) {
		// The link listener does nothing; the balloon only closes when a link is clicked.
		var popupFactory = new PopupFactoryImpl();

		var popup = popupFactory
				.createHtmlTextBalloonBuilder(htmlContent, MessageType.INFO, hyperlinkEvent -> { })
				.setHideOnLinkClick(true)
				.createBalloon();
		showPopup(popup, project);
	}

	public static void showPopup(Balloon popup, Project project) {
		// Shows the balloon to the right of the mouse pointer, falling back to the centre of the
		// project frame's root pane.
		if (MouseInfo.getPointerInfo().getLocation() != null) {
			popup.show(new RelativePoint(MouseInfo.getPointerInfo().getLocation()), Balloon.Position.atRight);
			return;
		}
		popup.showInCenterOf(Optional.ofNullable(WindowManager.getInstance().getFrame(project))
				.map(JFrame::getRootPane).orElse(null));
	}


	public static String convertToCamelCase(String origText) {
		// Uppercases each word's first character and joins the words with a space, so "order id"
		// gives "Order Id".
		return NameUtil.splitWords(origText, ' ', word -> word.replaceFirst(
				String.valueOf(word.charAt(0)),
				String.valueOf(Strings.toUpperCase(word.charAt(0)))
		));
	}

	/**
	 * A key matches a prefix when it equals it or starts with it followed by a space, so with
	 * prefix "X" both "X" and "X name" match but "Xname" does not; the first constant in enum
	 * order wins.
	 */
	public static @NotNull Optional<StandardFieldType> getByTemplateKey(@NotNull String templateKey) {
		var TEMPLATE_PREFIX_SEPARATOR = " ";
		return Arrays.stream(StandardFieldType.values()).filter(
				t -> templateKey.startsWith(t.getJ2eeTemplateKeyPrefix() + TEMPLATE_PREFIX_SEPARATOR)
						|| templateKey.equals(t.getJ2eeTemplateKeyPrefix())
		).findFirst();
	}

	public static String castPrimitiveToObject(String type) {
		// Names that are not primitive keywords give "", so "String" maps to "".
		return MAP_OF_PRIMITIVE_TYPES.getOrDefault(type, "");
	}

	/**
	 * Exact, case-sensitive keyword match: "int" is true, "Integer" is false.
	 */
	public static boolean isPrimitiveType(String type) {
		return MAP_OF_PRIMITIVE_TYPES.containsKey(type);
	}

	private static boolean isCollection(@NotNull PsiClass psiClass) {
		// A class without a qualified name, such as an anonymous or local class, is never a
		// collection here.
		return psiClass.getQualifiedName() != null && COLLECTIONS_AND_MAP_QUALIFIED_NAME.contains(psiClass.getQualifiedName());
	}

}
