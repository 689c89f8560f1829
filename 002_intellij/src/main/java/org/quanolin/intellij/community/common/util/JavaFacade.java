/*
 * Static helpers for plugin code that inspects Java PSI and reports results in the IDE. They find
 * a typed parent, check annotations, resolve the classes of fields and their generic arguments,
 * detect collection types, and match constructor and method signatures. The persistence checks
 * build annotation names from a prefix that Cache gives for each project and module.
 * isFieldCollectionWithGenericEntityOrEmbeddable chains collection detection, the last generic
 * argument and those checks. Other helpers turn PlatformValidationException into popups, place
 * balloons, reshape names and map template keys to StandardFieldType, and no mutable state is
 * held.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiType;
import com.intellij.psi.codeStyle.NameUtil;
import com.intellij.psi.util.PsiUtil;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.popup.PopupFactoryImpl;

import java.awt.MouseInfo;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.JFrame;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.fields.StandardFieldType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaFacade {

	/**
	 * Map is listed with the collection interfaces, so isCollection and hasCollectionAsSuperClass
	 * treat maps as collections too.
	 */
	private static final List<String> COLLECTIONS_AND_MAP_QUALIFIED_NAME = List.of(
			"java.util.Map",
			"java.util.Collection",
			"java.util.List",
			"java.util.Set"
	);

	public static final String MAP = "java.util.Map";

	/**
	 * Looks only at the immediate parent, not further ancestors, and returns null when the
	 * element, its parent or the type check fails.
	 */
	public static <T extends PsiElement> @Nullable T getSafeParent(@Nullable final PsiElement element, @NotNull Class<T> aClass) {
		if (element == null) {
			return null;
		}
		final PsiElement parent = element.getParent();
		if (parent == null) {
			return null;
		}

		return aClass.isInstance(parent) ? aClass.cast(parent) : null;
	}

	/**
	 * True as soon as any non-null name in the list is present on the field; a null field or a
	 * null array gives false.
	 */
	public static @NotNull Boolean hasAnnotations(@Nullable PsiField field, @Nullable String... annotationFQNs) {
		if (field != null && !Objects.isNull(annotationFQNs)) {
			for (String annotationFQN : annotationFQNs) {
				if (annotationFQN != null && field.hasAnnotation(annotationFQN)) {
					return true;
				}
			}
		}
		return false;
	}


	public static @NotNull Boolean isEntity(@Nullable PsiClass entityClass, @NotNull Module module) {
		if (Objects.isNull(entityClass)) {
			return false;
		}
		// The annotation name is this prefix plus ".Entity", so the check depends on the
		// persistence prefix cached for this project and module.
		final var persistenceVersion = Cache.getPersistenceVersionWithoutDot(entityClass.getProject(), module);
		return entityClass.hasAnnotation(persistenceVersion + ".Entity");
	}

	public static @NotNull Boolean isEmbedded(@Nullable PsiClass entityClass, @NotNull Module module) {
		if (Objects.isNull(entityClass)) {
			return false;
		}
		final var persistenceVersion = Cache.getPersistenceVersionWithoutDot(entityClass.getProject(), module);
		// Same as isEntity, but it checks the class for the ".Embedded" annotation.
		return entityClass.hasAnnotation(persistenceVersion + ".Embedded");
	}

	/**
	 * Получение класса поля (По полю получить его класс).
	 */
	@Nullable
	public static PsiClass getClassByField(@Nullable PsiField field) {
		if (field == null) {
			return null;
		}
		// Non-class types such as primitives or arrays resolve to null here.
		return PsiUtil.resolveClassInClassTypeOnly(field.getType());
	}

	public static @NotNull Optional<PsiType> getTypeFromGeneric(@Nullable PsiField field) {
		// A field with no containing class yields empty before its type is examined.
		if (Objects.isNull(field)
				|| Objects.isNull(field.getContainingClass())
		) {
			return Optional.empty();
		}

		if (field.getType() instanceof PsiClassType psiClassType) {
			PsiType[] genericTypes = psiClassType.getParameters();
			if (genericTypes.length > 0) {
				// The last type argument is chosen, so List<Order> gives Order and Map<String,
				// Address> gives the value type Address.
				return Optional.ofNullable(genericTypes[genericTypes.length - 1]);
			}
		}

		return Optional.empty();
	}

	/**
	 * Same as the field overload, but it starts from a type and skips the containing-class check.
	 */
	public static @NotNull Optional<PsiType> getTypeFromGeneric(@Nullable PsiType type) {

		if (Objects.isNull(type)) {
			return Optional.empty();
		}

		if (type instanceof PsiClassType psiClassType) {
			final PsiType[] genericTypes = psiClassType.getParameters();
			if (genericTypes.length > 0) {
				return Optional.ofNullable(genericTypes[genericTypes.length - 1]);
			}
		}

		return Optional.empty();
	}

	public static @NotNull Optional<PsiClass> getClassFromGeneric(@Nullable PsiField field) {
		if (Objects.isNull(field)
				|| Objects.isNull(field.getContainingClass())
		) {
			return Optional.empty();
		}

		if (field.getType() instanceof PsiClassType psiClassType) {
			PsiType[] genericTypes = psiClassType.getParameters();
			// The last argument must itself be a class type; a wildcard or an array argument gives
			// empty, as does one that does not resolve.
			if (genericTypes.length > 0 && genericTypes[genericTypes.length - 1] instanceof PsiClassType classType) {
				return Optional.ofNullable(classType.resolve());
			}
		}
		return Optional.empty();
	}

	public static @NotNull Optional<PsiClass> getClassConstructorFirstArgClassOrNull(@NotNull PsiElement context) {
		// The class searched is the top-level class around the context, not a nested class that
		// may hold it.
		final PsiClass dtoClass = PsiUtil.getTopLevelClass(context);
		if (dtoClass == null) {
			return Optional.empty();
		}
		final PsiMethod[] constructors = dtoClass.getConstructors();
		if (constructors.length == 0) {
			return Optional.empty();
		}

		// Only the first constructor in declaration order is examined; any other constructors are
		// ignored.
		final PsiMethod constructor = constructors[0];
		final PsiParameterList parameterList = constructor.getParameterList();
		if (parameterList.isEmpty()) {
			return Optional.empty();
		}

		final PsiParameter parameter = parameterList.getParameter(0);
		if (parameter == null) {
			return Optional.empty();
		}

		final PsiType type = parameter.getType();
		// Any missing step, whether no class, no constructor or no parameter, ends in an empty
		// Optional.
		return Optional.ofNullable(PsiUtil.resolveClassInClassTypeOnly(type));
	}

	/**
	 * Проверка является ли поле "Коллекцией с Entity или Embeddable элементов"
	 */
	public static @NotNull Boolean isFieldCollectionWithGenericEntityOrEmbeddable(@Nullable PsiField field, @NotNull Module module) {

		if (field == null) {
			return false;
		}

		if (!(field.getType() instanceof PsiClassType)) {
			return false;
		}

		// Collection test first: the field's own class must be a listed collection or map, or one
		// of its supertypes must be.
		final PsiClass psiClass = ((PsiClassType) field.getType()).resolve();
		if (psiClass == null
				|| psiClass.getQualifiedName() == null
				|| !hasCollectionAsSuperClass(psiClass)
		) {
			return false;
		}


		// The last type argument is the element checked, so for Map<String, Address> Address must
		// carry the Entity or Embedded annotation.
		final PsiType genericType = getTypeFromGeneric(field).orElse(null);
		if (!(genericType instanceof PsiClassType)) {
			return false;
		}
		final PsiClass genericEntityClass = ((PsiClassType) genericType).resolve();


		return genericEntityClass != null &&
				(JavaFacade.isEntity(genericEntityClass, module) || JavaFacade.isEmbedded(genericEntityClass, module));
	}

	public static @NotNull Boolean isMultiValueField(@NotNull String pkg, @NotNull PsiField field) {
		// A case-insensitive match on the full canonical text, so a type written with type
		// arguments would not match.
		return field.getType().getCanonicalText().equalsIgnoreCase(
				pkg + ".core.dto.multivalue.MultivalueField"
		);
	}


	private static boolean hasCollectionAsSuperClass(@NotNull PsiClass psiClass) {
		if (isCollection(psiClass)) {
			return true;
		}
		// Only the classes returned by getSupers are compared against the listed names.
		return Arrays.stream(psiClass.getSupers())
				.filter(Objects::nonNull)
				.map(PsiClass::getQualifiedName)
				.anyMatch(COLLECTIONS_AND_MAP_QUALIFIED_NAME::contains)
				;
	}

	@SafeVarargs
	public static <T> T firstNonNull(T... values) {
		for (T v : values) {
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	public static boolean findMethodWithGenericParam(final PsiClass psiClass, String methodName, String baseClassNameFQN, String genericParamStart) {
		// Passing false searches only methods declared in this class, not inherited ones.
		for (final PsiMethod method : psiClass.findMethodsByName(methodName, false)) {
			final PsiParameterList parameterList = method.getParameterList();

			if (!parameterList.isEmpty()
					&& parameterList.getParameter(0) != null
			) {
				final PsiType type = parameterList.getParameter(0).getType();
				if (type instanceof PsiClassType classType) {
					final PsiClass baseClass = classType.resolve();

					if (baseClass != null && baseClassNameFQN.equals(baseClass.getQualifiedName())) {
						PsiType[] generics = classType.getParameters();
						// For example, with base java.util.List and prefix java.time, a first
						// parameter of List<LocalDate> matches, while List<String> does not.
						if (generics.length > 0 && generics[0] instanceof PsiClassType genericsClassType) {
							PsiClass genericClass = genericsClassType.resolve();
							if (genericClass != null && genericClass.getQualifiedName() != null
									&& genericClass.getQualifiedName().startsWith(genericParamStart)) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	public static void withPrettyExceptionAndRethrow(Runnable runnable) throws Throwable {
		try {
			runnable.run();
		} catch (PlatformValidationException e) {
			e.showPopupWithLinks();
			if (e.getOrigException() != null) {
				// After the popup, the wrapped original exception is rethrown; if there is none,
				// the failure ends here.
				throw e.getOrigException();
			}
		}
	}

	public static void withPrettyException(@NotNull final Project prj, @NotNull Runnable runnable, String nonPlatformExceptionText) {
		try {
			runnable.run();
		} catch (final PlatformValidationException e) {
			e.showPopupWithLinks();
		} catch (final Exception e) {
			new PlatformValidationException(Optional
					.ofNullable(nonPlatformExceptionText).orElse("Operation was not successfully"),
					null, e, prj
			).showPopupWithLinks();
		}
	}

	public static String toHumanText(final String origText) {
		// Each word that NameUtil.splitWords yields is capitalized, lowercased after its first
		// letter, joined with spaces, and trimmed.
		return NameUtil.splitWords(
				origText,
				' ',
				str -> str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase()
		).trim();
	}

	public static String convertToJavaIdentifier(final String name) {
		// Null or empty input gives "_", but input with no letters, such as "123", gives an empty
		// string.
		if (name == null || name.isEmpty()) {
			return "_";
		}
		final StringBuilder javaIdentifier = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			final char letter = name.charAt(i);
			// first character must be a letter, the rest letters or digits
			if (javaIdentifier.isEmpty()) {
				if (Character.isLetter(letter)) {
					javaIdentifier.append(Character.toLowerCase(letter));
				}
			} else if (Character.isLetterOrDigit(letter)) {
				javaIdentifier.append(letter);
			}
		}
		return javaIdentifier.toString();
	}

	public static void showSuccessNotification(final Project project, final String html) {
		// The link listener does nothing, and clicking a link only hides the balloon.
		final Balloon popup = new PopupFactoryImpl().createHtmlTextBalloonBuilder(html, MessageType.INFO, event -> {
		})
				.setHideOnLinkClick(true).createBalloon();
		showPopup(popup, project);
	}

	public static void showPopup(final Balloon popup, final Project project) {
		// If the pointer position is known, the balloon appears to the right of it; otherwise it
		// is centered on the project frame's root pane.
		if (MouseInfo.getPointerInfo().getLocation() != null) {
			popup.show(new RelativePoint(MouseInfo.getPointerInfo().getLocation()), Balloon.Position.atRight);
			return;
		}
		popup.showInCenterOf(
				Optional.ofNullable(WindowManager.getInstance().getFrame(project))
						.map(JFrame::getRootPane)
						.orElse(null)
		);
	}

	public static @NotNull Optional<StandardFieldType> getByTemplateKey(@NotNull String templateKey) {

		/*
		 * Обычно шаблонный ключ имеет следующий формат: <FIELD_TYPE.getJ2eeTemplateKeyPrefix() <сигнатура>>
		 * Например для поля с типом link шаблонный ключ может иметь вид:
		 * `l нечто`
		 * `l `
		 * */
		final String TEMPLATE_PREFIX_SEPARATOR = " ";
		// A key matches a type when it equals that type's prefix or starts with the prefix and a
		// space, so with prefix "l" both "l" and "l name" match but "lx" does not. The first match
		// in enum declaration order wins.
		return Arrays.stream(StandardFieldType.values()).filter(t ->
						templateKey.startsWith(t.getJ2eeTemplateKeyPrefix() + TEMPLATE_PREFIX_SEPARATOR)
								|| templateKey.equals(t.getJ2eeTemplateKeyPrefix())
				)
				.findFirst();
	}

	private static boolean isMap(@NotNull PsiClass psiClass) {

		return Arrays.stream(psiClass.getSupers())
				.filter(Objects::nonNull)
				.map(PsiClass::getQualifiedName)
				.anyMatch(superName -> MAP.equals(superName));
	}

	private static boolean isCollection(@NotNull PsiClass psiClass) {

		// A class with no qualified name, such as an anonymous or local class, is never counted as
		// a collection.
		return psiClass.getQualifiedName() != null && COLLECTIONS_AND_MAP_QUALIFIED_NAME.contains(psiClass.getQualifiedName());
	}
}
