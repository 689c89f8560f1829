/*
 * An exception that carries an HTML message, an optional PSI element to navigate to and an
 * optional cause, and can show itself as an IDE balloon. showPopupWithLinks adds link markup to
 * the message. When a cause is present, it also builds a second balloon that holds the cause's
 * printed stack trace. In the main balloon, the link described as "stackTraceLink" opens that
 * second balloon, and any other activated link navigates to the PSI element. Only the MessageType
 * constructor turns on custom colours and an icon; the other constructors use the plain INFO
 * style.
 */
package org.quanolin.intellij.community.exception

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.wm.WindowManager
import com.intellij.psi.NavigatablePsiElement
import com.intellij.ui.awt.RelativePoint
import java.awt.Color
import java.awt.MouseInfo
import java.io.PrintWriter
import java.io.StringWriter
import javax.swing.Icon
import javax.swing.event.HyperlinkEvent

open class PlatformValidationException : RuntimeException {
    /**
     * Cause whose stack trace is offered through the second balloon; when null, no stack trace
     * balloon is built.
     */
    var origException: Throwable? = null
    /**
     * HTML shown in the balloon; showPopupWithLinks rewrites this field in place by appending link
     * markup.
     */
    var text: String
    var psiElement: NavigatablePsiElement? = null
    var project: Project
    var color: Color? = null
    var titleColor: Color? = null
    var icon: Icon? = null
    /**
     * True only after the MessageType constructor; it selects the builder that takes an icon and
     * colours.
     */
    var isCustomPopup = false

    constructor(text: String, psiElement: NavigatablePsiElement?, project: Project) {
        this.text = text
        this.psiElement = psiElement
        this.project = project
        isCustomPopup = false
    }

    constructor(text: String, psiElement: NavigatablePsiElement?, e: Exception, project: Project) {
        this.text = text
        this.psiElement = psiElement
        origException = e
        this.project = project
        isCustomPopup = false
    }

    constructor(
        text: String,
        psiElement: NavigatablePsiElement?,
        e: Exception?,
        project: Project,
        type: MessageType,
        icon: Icon
    ) {
        this.text = text
        this.psiElement = psiElement
        this.project = project
        origException = e
        // Background and title colours are copied from the message type so the custom balloon
        // matches that type's styling.
        color = type.popupBackground
        titleColor = type.titleForeground
        this.icon = icon
        isCustomPopup = true
    }

    open fun showPopupWithLinks() {
        // Skipped when the text already has a link. The href value "1" only has to differ from
        // "stackTraceLink", because every other activated link navigates to psiElement.
        if (!text.contains("href") && null != psiElement) {
            text = "$text. <a href=\"1\">See</a>"
        }
        var stackTracePopup: Balloon? = null
        if (null != origException) {
            // Printing into a StringWriter captures the full trace, including nested causes, as
            // one string for the balloon body.
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            origException!!.printStackTrace(pw)
            val stackTraceString: String = sw.toString()
            if (stackTrace.isNotEmpty()) {
                text =
                    """ 
                         $text  <p>(<a href="stackTraceLink">Open Stack Trace</a>)</p>""".trimIndent()
            }

            // Built before the main balloon so the main balloon's link listener can show it later;
            // clicking inside this one does nothing.
            stackTracePopup =
                JBPopupFactory.getInstance()
                    .createHtmlTextBalloonBuilder(stackTraceString, MessageType.INFO) { }
                    .setHideOnLinkClick(true)
                    .createBalloon()
        }
        val popup: Balloon
        // Both branches install the same link handling and differ only in colours and icon.
        popup = if (isCustomPopup) {
            JBPopupFactory.getInstance()
                .createHtmlTextBalloonBuilder(text, icon, titleColor, color) { e ->
                    if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                        if (e.description == "stackTraceLink") {
                            // The non-null assertion relies on stackTracePopup being assigned in
                            // the same branch that appends the stackTraceLink anchor.
                            showPopup(stackTracePopup!!)
                        } else {
                            if (null != psiElement) {
                                // Passing true asks the target to take focus when it opens.
                                psiElement!!.navigate(true)
                            }
                        }
                    }
                }
                .setHideOnLinkClick(true).createBalloon()
        } else {
            JBPopupFactory.getInstance()
                .createHtmlTextBalloonBuilder(text, MessageType.INFO) { e ->
                    if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                        if (e.description == "stackTraceLink") {
                            showPopup(stackTracePopup!!)
                        } else {
                            if (null != psiElement) {
                                psiElement!!.navigate(true)
                            }
                        }
                    }
                }
                .setHideOnLinkClick(true).createBalloon()
        }
        // A frame that is not found makes getFrame return null, and then the balloon is not
        // shown in the centre.
        showPopup(popup)
    }

    /**
     * Prefers the mouse position, placing the balloon to its right, and falls back to the centre
     * of the project frame.
     */
    private fun showPopup(popup: Balloon) {
        if (null != MouseInfo.getPointerInfo().location) {
            popup.show(RelativePoint(MouseInfo.getPointerInfo().location), Balloon.Position.atRight)
        } else {
            val frame = WindowManager.getInstance().getFrame(project)
            if (null != frame) {
                popup.showInCenterOf(frame.rootPane)
            }
        }
    }
}
