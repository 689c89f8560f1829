package org.quanolin.intellij.community;

import com.intellij.json.psi.JsonFile;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;
import java.util.Objects;

import org.quanolin.intellij.community.common.conf.JScreen;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.ide.RestService;

/**
 * REST endpoint on the IDE's built-in HTTP server, reached by the name returned from
 * getServiceName. A request such as /api/OpenScreenFile?name=clients opens the *.screen.json file
 * whose name tag is "clients" in the editor: the first open project holding the screen wins.
 */
public class OpenScreenFileHttpService extends RestService {

    private static final String SCREEN_NAME_PARAMETER = "name";

    /**
     * Answers 200 OK once the screen is found and hands the opening of its file to the UI thread.
     * A missing name or an unknown screen is answered with an error message.
     */
    @Nullable
    @Override
    public String execute(@NotNull QueryStringDecoder queryStringDecoder, @NotNull FullHttpRequest fullHttpRequest,
            @NotNull ChannelHandlerContext channelHandlerContext) throws IOException {
        String screenName = getStringParameter(SCREEN_NAME_PARAMETER, queryStringDecoder);
        if (screenName == null || screenName.isBlank()) {
            return "Parameter \"" + SCREEN_NAME_PARAMETER + "\" with the screen name is required";
        }

        // The request comes in on a server thread, so index and PSI access need a read action.
        Pair<Project, VirtualFile> screen = ReadAction.compute(() -> findScreenFile(screenName));
        if (screen == null) {
            return "Screen \"" + screenName + "\" was not found";
        }

        // Editors may only be opened on the UI thread.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!screen.getFirst().isDisposed() && screen.getSecond().isValid()) {
                FileEditorManager.getInstance(screen.getFirst()).openFile(screen.getSecond(), true);
            }
        });
        sendOk(fullHttpRequest, channelHandlerContext);
        return null;
    }

    /**
     * Looks through the screen files of every module of the open projects, as JScreen lists them,
     * for the one whose name tag equals the screen name.
     */
    @Nullable
    private static Pair<Project, VirtualFile> findScreenFile(@NotNull String screenName) {
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            PsiManager psiManager = PsiManager.getInstance(project);
            for (Module module : ModuleManager.getInstance(project).getModules()) {
                for (VirtualFile screenFile : JScreen.getAllScreens(module)) {
                    PsiFile psiFile = psiManager.findFile(screenFile);
                    if (psiFile instanceof JsonFile jsonFile && Objects.equals(screenName, JScreen.getScreenName(jsonFile))) {
                        return Pair.create(project, screenFile);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean isHostTrusted(@NotNull FullHttpRequest request, @NotNull QueryStringDecoder urlDecoder) {
        return super.isHostTrusted(request, urlDecoder);
    }

    @NotNull
    @Override
    protected String getServiceName() {
        // The built-in server routes requests to this service by this name.
        return "OpenScreenFile";
    }
}
