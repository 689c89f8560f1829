package org.demo.mistake;

import org.demo.dto.ClientDTO;
import org.quanolin.core.service.action.ActionScope;
import org.quanolin.core.service.action.Actions;

/**
 * MISTAKES: deprecated builder chains (.newAction()...add(), .action(key, text)...add(),
 * .save()...add()) instead of the lambda form.
 */
public class LegacyClientActions {

	public Actions<ClientDTO> getActions() {
		return Actions.<ClientDTO>builder()
				.newAction().action("archive", "Archive").scope(ActionScope.RECORD).add()
				.action("restore", "Restore").scope(ActionScope.RECORD).add()
				.save().text("Save").add()
				.build();
	}
}
