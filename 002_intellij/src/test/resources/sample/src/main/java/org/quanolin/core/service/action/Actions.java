package org.quanolin.core.service.action;

import java.util.ArrayList;
import java.util.List;
import org.quanolin.api.data.dto.DataResponseDTO;

/**
 * The actions of a business component, as returned by its service's getActions().
 */
public class Actions<T extends DataResponseDTO> {

	final List<ActionDescriptionBuilder<T>> actions = new ArrayList<>();

	public static <T extends DataResponseDTO> ActionsBuilder<T> builder() {
		return new ActionsBuilder<>();
	}
}
