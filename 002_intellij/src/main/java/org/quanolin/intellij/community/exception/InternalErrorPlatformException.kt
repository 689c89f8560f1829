/*
 * Shows an internal error as an IntelliJ error balloon near the mouse pointer and over the project
 * frame. The balloon can carry a "See" link that navigates to the PSI element and an "Open Stack
 * Trace" link that opens a second balloon holding the printed trace of the original exception.
 * showPopupWithLinks first edits the HTML text, then builds the trace balloon, then builds the
 * main balloon. The main balloon's hyperlink listener picks the action by the link's href.
 */
package org.quanolin.intellij.community.exception

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.wm.WindowManager
import com.intellij.psi.NavigatablePsiElement
import com.intellij.ui.awt.RelativePoint
import java.awt.MouseInfo
import java.io.PrintWriter
import java.io.StringWriter
import javax.swing.event.HyperlinkEvent

class InternalErrorPlatformException(
        text: String,
        psiElement: NavigatablePsiElement?,
        e: Exception,
        project: Project
) : PlatformValidationException(text, psiElement, e, project) {

    /**
     * Copies the constructor arguments into the inherited mutable properties that
     * showPopupWithLinks reads and rewrites.
     */
    init {
        this.text = text
        this.psiElement = psiElement
        this.origException = e
        this.project = project
    }

    override fun showPopupWithLinks() {
        // The link is added only when the text has no link yet and there is an element to navigate
        // to; its href "1" is not "stackTraceLink", so the listener sends it to navigation.
        if (!text.contains("href") && psiElement != null) {
            text += ". <a href=\"1\">See</a>"
        }
        var stackTracePopup: Balloon? = null
        if (origException != null) {
            // The trace is printed into an in-memory writer so it can be used as balloon HTML
            // text.
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            origException!!.printStackTrace(pw)
            val stackTraceString = sw.toString()
            if (stackTrace.isNotEmpty()) {
                // trimIndent drops the blank first line " ", leaving "$text  <p>(...Open Stack
                // Trace...)</p>"; the href must match the check in the listener.
                text = " \n                          $text  <p>(<a href=\"stackTraceLink\">Open Stack Trace</a>)</p>".trimIndent()

            }
            stackTracePopup = JBPopupFactory.getInstance()
                    .createHtmlTextBalloonBuilder(stackTraceString, MessageType.ERROR) {}
                    .setHideOnLinkClick(true).createBalloon()
        }


        val balloon: Balloon =
                JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(text, MessageType.ERROR) { e ->
                    if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                        // Any activated link other than the trace link is treated as navigation,
                        // and it does nothing when psiElement is null.
                        if (e.description == "stackTraceLink") {
                            showPopup(stackTracePopup!!)
                        } else {
                            psiElement?.navigate(true)
                        }
                    }
                }.setHideOnLinkClick(true).createBalloon()


        showPopup(balloon)
    }

    private fun showPopup(popup: Balloon) {
        // The balloon is first placed to the right of the pointer, then shown again centred on the
        // project frame; a null frame yields a null rootPane.
        if (MouseInfo.getPointerInfo().location != null) {
            popup.show(RelativePoint(MouseInfo.getPointerInfo().location), Balloon.Position.atRight)
        }
        val frame = WindowManager.getInstance().getFrame(project)
        popup.showInCenterOf(frame?.rootPane)
    }

}
