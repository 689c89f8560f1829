/*
 * Shows an informational HTML balloon whose links run callbacks. When a link is activated, its
 * href description is looked up in the supplied map, and the paired consumer is called with the
 * project and the paired element. Hrefs not in the map do nothing. The balloon closes on a link
 * click, and showing it is delegated to JavaFacade.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.ui.popup.PopupFactoryImpl;

import java.util.Map;
import java.util.function.BiConsumer;

import javax.swing.event.HyperlinkEvent;

public class BalloonUtil {

    private BalloonUtil() {
    }


    public static void showSuccessBalloon(Project project, String content, Map<String, Pair<PsiElement, BiConsumer<Project, PsiElement>>> elements) {
        Balloon balloon = new PopupFactoryImpl()
                .createHtmlTextBalloonBuilder(content, MessageType.INFO, (event) -> {
                    // Hover events are ignored; only a click (ACTIVATED) runs a callback.
                    if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        String href = event.getDescription();
                        Pair<PsiElement, BiConsumer<Project, PsiElement>> psiElementBiConsumerPair = elements.get(href);
                        if (psiElementBiConsumerPair != null) {
                            psiElementBiConsumerPair.getSecond().accept(project, psiElementBiConsumerPair.first);
                        }
                    }
                })
                .setHideOnLinkClick(true)
                .createBalloon();
        // The balloon is built fully before it is handed off for display.
        showBalloon(balloon, project);
    }

    private static void showBalloon(Balloon balloon, Project project) {
        JavaFacade.showPopup(balloon, project);
    }
}
