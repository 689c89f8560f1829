/*
 * Carries a validation message together with an optional PSI element, an optional underlying
 * exception and the project, and presents them as an HTML balloon popup. The message gets
 * hyperlinks: one that navigates to the element and, when an underlying exception exists, one that
 * opens a second balloon holding its stack trace. Both balloons go through the same placement
 * routine, which uses the mouse pointer and the project frame.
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
import javax.swing.event.HyperlinkListener

open class PlatformValidationException : RuntimeException {

    /**
     * Set only by the four-argument constructor; it controls whether a stack-trace balloon and
     * link are built.
     */
    var origException: Throwable? = null
    /**
     * Holds HTML and is rewritten in place by showPopupWithLinks, so the added links stay in it
     * afterwards.
     */
    var text: String
    var psiElement: NavigatablePsiElement?
    var project: Project

    constructor(text: String, psiElement: NavigatablePsiElement?, project: Project) {
        this.text = text
        this.psiElement = psiElement
        this.project = project
    }

    constructor(
        text: String,
        psiElement: NavigatablePsiElement?,
        e: Exception,
        project: Project
    ) {
        this.text = text
        this.psiElement = psiElement
        origException = e
        this.project = project
    }

    open fun showPopupWithLinks() {
        // A navigation link is added only when the text has no link of its own and there is an
        // element to go to; its href value is never examined, because the listener treats every
        // link other than stackTraceLink as navigation.
        if (!text.contains("href") && psiElement != null) {
            text += ". <a href=\"1\">See</a>"
        }
        var stackTracePopup: Balloon? = null
        if (origException != null) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            origException!!.printStackTrace(pw)
            val stackTraceString = sw.toString()
            if (stackTrace.isNotEmpty()) {
                text = """
                          $text  <p>(<a href="stackTraceLink">Open Stack Trace</a>)</p>""".trimIndent()
            }
            // Built ahead of time but not shown; it opens only when the stack-trace link in the
            // main balloon is clicked.
            stackTracePopup = JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(
                stackTraceString,
                MessageType.INFO
            ) { }.setHideOnLinkClick(true).createBalloon()
        }
        val balloon =
            JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(text, MessageType.INFO,
                HyperlinkListener { e ->
                    if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                        if (e.description == "stackTraceLink") {
                            // The stackTraceLink this method adds is written only in the
                            // origException branch, where stackTracePopup is assigned as well.
                            showPopup(stackTracePopup!!)
                        } else {
                            psiElement?.navigate(true)
                        }
                    }
                }).setHideOnLinkClick(true).createBalloon()
        showPopup(balloon)
    }

    private fun showPopup(popup: Balloon) {
        if (MouseInfo.getPointerInfo().location != null) {
            popup.show(
                RelativePoint(MouseInfo.getPointerInfo().location),
                Balloon.Position.atRight
            )
        }
        // The frame may be null, which is why rootPane is read through a safe call.
        val frame = WindowManager.getInstance().getFrame(project)
        popup.showInCenterOf(frame?.rootPane)
    }
}
