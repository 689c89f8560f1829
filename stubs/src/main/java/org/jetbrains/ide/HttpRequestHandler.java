// Stand-in for IntelliJ IDEA: a handler of requests to the IDE's built-in HTTP server, written from the plugin's calls.
package org.jetbrains.ide;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.QueryStringDecoder;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;

/** Served by {@code standin.ide.ext.BuiltInServer}. */
public abstract class HttpRequestHandler {

  public boolean isSupported(@NotNull FullHttpRequest request) {
    return request.method() == HttpMethod.GET || request.method() == HttpMethod.HEAD;
  }

  /** Handles the request; false if this handler does not take it. */
  public abstract boolean process(@NotNull QueryStringDecoder urlDecoder, @NotNull FullHttpRequest request,
                                  @NotNull ChannelHandlerContext context) throws IOException;
}
