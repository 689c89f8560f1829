package org.quanolin.intellij.community;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.ide.RestService;

/**
 * REST endpoint on the IDE's built-in HTTP server, reached by the name returned from
 * getServiceName.
 */
public class OpenScreenFileHttpService extends RestService {

    @Nullable
    @Override
    public String execute(@NotNull QueryStringDecoder queryStringDecoder, @NotNull FullHttpRequest fullHttpRequest,
            @NotNull ChannelHandlerContext channelHandlerContext) throws IOException {


        return null;
    }

    @Override
    public boolean isHostTrusted(@NotNull FullHttpRequest request, @NotNull QueryStringDecoder urlDecoder) {
        return true;
    }

    @NotNull
    @Override
    protected String getServiceName() {
        // The built-in server routes requests to this service by this name.
        return "OpenScreenFile";
    }
}
