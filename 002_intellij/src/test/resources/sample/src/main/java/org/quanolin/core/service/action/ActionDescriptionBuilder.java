/*
 * Describes one action and leads back, through owner, to the ActionsBuilder that made it. In the
 * lambda form, ActionsBuilder hands a new instance to a UnaryOperator and appends what it returns.
 * In the old form, the chain starts from an ActionsBuilder starter and ends with add(), which
 * returns the owner.
 */
package org.quanolin.core.service.action;

import java.util.function.BiFunction;
import java.util.function.Predicate;
import org.quanolin.api.data.dto.DataResponseDTO;
import org.quanolin.core.crudma.bc.BusinessComponent;
import org.quanolin.core.dto.rowmeta.ActionResultDTO;
import org.quanolin.core.dto.rowmeta.PreAction;

/**
 * Describes one action.
 */
public class ActionDescriptionBuilder<T extends DataResponseDTO> {

	/**
	 * The ActionsBuilder that created this description; add() returns it so an old-style chain can
	 * go on with the next action.
	 */
	private final ActionsBuilder<T> owner;

	private String key;

	private String text;

	ActionDescriptionBuilder(ActionsBuilder<T> owner) {
		this.owner = owner;
	}

	/**
	 * Sets both key and text, while text(...) changes only the text.
	 */
	public ActionDescriptionBuilder<T> action(String key, String text) {
		this.key = key;
		this.text = text;
		return this;
	}

	public ActionDescriptionBuilder<T> text(String text) {
		this.text = text;
		return this;
	}

	public ActionDescriptionBuilder<T> scope(ActionScope scope) {
		return this;
	}

	public ActionDescriptionBuilder<T> available(Predicate<BusinessComponent> available) {
		return this;
	}

	public ActionDescriptionBuilder<T> invoker(BiFunction<BusinessComponent, T, ActionResultDTO<T>> invoker) {
		return this;
	}

	public ActionDescriptionBuilder<T> withPreAction(PreAction preAction) {
		return this;
	}

	public ActionDescriptionBuilder<T> withoutAutoSaveBefore() {
		return this;
	}

	/**
	 * Ends an old-style chain.
	 *
	 * @deprecated use {@link ActionsBuilder#action(java.util.function.UnaryOperator)}
	 */
	@Deprecated
	public ActionsBuilder<T> add() {
		// Returns the owner itself, so calls after add() go back to the ActionsBuilder.
		return owner;
	}

	/**
	 * Sets key and text and ends an old-style chain.
	 *
	 * @deprecated use {@link ActionsBuilder#action(java.util.function.UnaryOperator)}
	 */
	@Deprecated
	public ActionsBuilder<T> add(String key, String text) {
		// The same as action(key, text) followed by add(); for example, add("printCard", "Print
		// card") sets both and returns the owner.
		return action(key, text).add();
	}
}
