/*
 * Severity of a message shown to the user, as passed to PostAction.showMessage.
 */
package org.quanolin.core.dto;

public enum MessageType {
	INFO,
	WARNING,
	ERROR
}
