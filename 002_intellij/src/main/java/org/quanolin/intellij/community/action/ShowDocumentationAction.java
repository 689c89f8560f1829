/*
 * Opens a documentation page in the browser, preferring a primary URL and falling back to an
 * alternative one when the primary does not answer with HTTP 200.
 */
package org.quanolin.intellij.community.action;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.DumbAwareAction;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class ShowDocumentationAction extends DumbAwareAction {

    private final String urlString;
    private final String alternativeUrlString;

    /**
     * Both URLs are fixed at construction; the icon is shown while update supplies the text.
     */
    public ShowDocumentationAction(Icon icon, String urlString, String alternativeUrlString) {
        super(icon);
        this.urlString = urlString;
        this.alternativeUrlString = alternativeUrlString;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        boolean enabled = false;
        boolean multiSelection = false;

        DataContext dataContext = e.getDataContext();
        Editor editor = CommonDataKeys.EDITOR.getData(dataContext);

        if (editor != null && FileDocumentManager.getInstance().getFile(editor.getDocument()) != null) {
            enabled = true;
        }
        e.getPresentation().setEnabled(enabled);
        if (ActionPlaces.isPopupPlace(e.getPlace())) {
            e.getPresentation().setVisible(enabled);
        } else {
            e.getPresentation().setVisible(true);
        }
        e.getPresentation().setText("Show Documentation");

        if (multiSelection) {
            e.getPresentation().setEnabledAndVisible(false);
        }

    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // The checks make network calls, so they run on a pooled thread rather than the UI thread.
        // If neither URL answers 200, the primary URL is opened anyway.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            if (checkUrl(urlString)) {
                BrowserUtil.open(urlString);
            } else if (checkUrl(alternativeUrlString)) {
                BrowserUtil.open(alternativeUrlString);
            } else {
                BrowserUtil.open(urlString);
            }
        });
    }

    /**
     * Returns true only for a 200 response; any exception, such as a malformed URL, a timeout or a
     * connection that is not HTTP, yields false.
     */
    public boolean checkUrl(String urlString) {

        try {
            URL url = new URL(urlString);
            // A redirect's 3xx code is not 200, so a redirecting URL counts as unavailable. This
            // setting applies only to this connection.
            HttpURLConnection huc = (HttpURLConnection) url.openConnection();
            huc.setInstanceFollowRedirects(false);
            // Connect and read each wait at most 1000 ms, so one check takes about two seconds at
            // worst and a failing pair of checks about four.
            huc.setConnectTimeout(1000);
            huc.setReadTimeout(1000);
            int responseCode = huc.getResponseCode();
            return HttpURLConnection.HTTP_OK == responseCode;
        } catch (Exception e) {
            return false;
        }
    }
}
