package org.quanolin.core.service.action;

import java.util.function.UnaryOperator;
import org.quanolin.api.data.dto.DataResponseDTO;

/**
 * Builds {@link Actions}. Recommended: {@code .action(act -> act.action("key", "Text").scope(...))}.
 * The no-argument starters ({@code newAction()}, {@code save()}, ...) followed by
 * {@code ...add()} are the old, deprecated form.
 */
public class ActionsBuilder<T extends DataResponseDTO> {

	private final Actions<T> actions = new Actions<>();

	public ActionsBuilder<T> action(UnaryOperator<ActionDescriptionBuilder<T>> action) {
		actions.actions.add(action.apply(new ActionDescriptionBuilder<>(this)));
		return this;
	}

	/**
	 * @deprecated use {@link #action(UnaryOperator)}
	 */
	@Deprecated
	public ActionDescriptionBuilder<T> action(String key, String text) {
		return new ActionDescriptionBuilder<>(this).action(key, text);
	}

	/**
	 * Adds a simple action.
	 */
	public ActionsBuilder<T> add(String key, String text) {
		actions.actions.add(new ActionDescriptionBuilder<>(this).action(key, text));
		return this;
	}

	/**
	 * Adds a group of actions shown as one button.
	 */
	public ActionsBuilder<T> addGroup(String key, String text, Integer maxGroupVisualButtonsCount, Actions<T> group) {
		return this;
	}

	/**
	 * @deprecated use {@link #action(UnaryOperator)}
	 */
	@Deprecated
	public ActionDescriptionBuilder<T> newAction() {
		return new ActionDescriptionBuilder<>(this);
	}

	public ActionsBuilder<T> create(UnaryOperator<ActionDescriptionBuilder<T>> action) { return action(action); }

	/** @deprecated use {@link #create(UnaryOperator)} */
	@Deprecated
	public ActionDescriptionBuilder<T> create() { return new ActionDescriptionBuilder<>(this).action("create", "Create"); }

	public ActionsBuilder<T> cancelCreate(UnaryOperator<ActionDescriptionBuilder<T>> action) { return action(action); }

	/** @deprecated use {@link #cancelCreate(UnaryOperator)} */
	@Deprecated
	public ActionDescriptionBuilder<T> cancelCreate() { return new ActionDescriptionBuilder<>(this).action("cancel-create", "Cancel"); }

	public ActionsBuilder<T> save(UnaryOperator<ActionDescriptionBuilder<T>> action) { return action(action); }

	/** @deprecated use {@link #save(UnaryOperator)} */
	@Deprecated
	public ActionDescriptionBuilder<T> save() { return new ActionDescriptionBuilder<>(this).action("save", "Save"); }

	public ActionsBuilder<T> delete(UnaryOperator<ActionDescriptionBuilder<T>> action) { return action(action); }

	/** @deprecated use {@link #delete(UnaryOperator)} */
	@Deprecated
	public ActionDescriptionBuilder<T> delete() { return new ActionDescriptionBuilder<>(this).action("delete", "Delete"); }

	public ActionsBuilder<T> associate(UnaryOperator<ActionDescriptionBuilder<T>> action) { return action(action); }

	/** @deprecated use {@link #associate(UnaryOperator)} */
	@Deprecated
	public ActionDescriptionBuilder<T> associate() { return new ActionDescriptionBuilder<>(this).action("associate", "Add"); }

	public ActionsBuilder<T> cancel(UnaryOperator<ActionDescriptionBuilder<T>> action) { return action(action); }

	/** @deprecated use {@link #cancel(UnaryOperator)} */
	@Deprecated
	public ActionDescriptionBuilder<T> cancel() { return new ActionDescriptionBuilder<>(this).action("cancel", "Cancel"); }

	public Actions<T> build() {
		return actions;
	}
}
