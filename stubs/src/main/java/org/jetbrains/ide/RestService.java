// Stand-in for IntelliJ IDEA: a REST service of the built-in server at /api/<service name>, written from the plugin's calls.
package org.jetbrains.ide;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.AttributeKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public abstract class RestService extends HttpRequestHandler {
  public static final String PREFIX = "api";
  private static final AttributeKey<Boolean> RESPONSE_SENT = AttributeKey.valueOf("standin.rest.response.sent");

  protected abstract @NotNull String getServiceName();

  /**
   * Handles the request. Returns null on success (the service may have sent its own response) or an error
   * message, which is answered with 400 Bad Request.
   */
  public abstract @Nullable String execute(@NotNull QueryStringDecoder urlDecoder, @NotNull FullHttpRequest request,
                                           @NotNull ChannelHandlerContext context) throws IOException;

  protected boolean isMethodSupported(@NotNull HttpMethod method) {
    return method == HttpMethod.GET;
  }

  /** Whether the request comes from a trusted origin; the stand-in trusts local requests without an Origin header. */
  protected boolean isHostTrusted(@NotNull FullHttpRequest request, @NotNull QueryStringDecoder urlDecoder) {
    String origin = request.headers().get(HttpHeaderNames.ORIGIN);
    return origin == null || origin.startsWith("http://localhost") || origin.startsWith("http://127.0.0.1");
  }

  /** Requests to /api/<service name> (followed by '/', '?' or nothing). */
  @Override
  public boolean isSupported(@NotNull FullHttpRequest request) {
    String path = new QueryStringDecoder(request.uri()).path();
    String servicePath = "/" + PREFIX + "/" + getServiceName();
    return isMethodSupported(request.method())
        && (path.equals(servicePath) || path.startsWith(servicePath + "/"));
  }

  /**
   * Checks the host, runs execute and answers: 403 for an untrusted host, 400 with the error message execute
   * returns, 500 with the exception message if it throws, and 200 OK with an empty body when execute succeeds
   * without sending a response itself.
   */
  @Override
  public boolean process(@NotNull QueryStringDecoder urlDecoder, @NotNull FullHttpRequest request,
                         @NotNull ChannelHandlerContext context) throws IOException {
    Channel channel = context.channel();
    channel.attr(RESPONSE_SENT).set(Boolean.FALSE);
    if (!isHostTrusted(request, urlDecoder)) {
      sendStatus(HttpResponseStatus.FORBIDDEN, HttpUtil.isKeepAlive(request), channel, "Forbidden");
      return true;
    }
    String error;
    try {
      error = execute(urlDecoder, request, context);
    } catch (IOException | RuntimeException e) {
      sendStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR, false, channel, String.valueOf(e.getMessage()));
      return true;
    }
    if (error != null) {
      sendStatus(HttpResponseStatus.BAD_REQUEST, HttpUtil.isKeepAlive(request), channel, error);
    } else if (!Boolean.TRUE.equals(channel.attr(RESPONSE_SENT).get())) {
      sendOk(request, context);
    }
    return true;
  }

  public static void sendOk(@NotNull HttpRequest request, @NotNull ChannelHandlerContext context) {
    sendStatus(HttpResponseStatus.OK, HttpUtil.isKeepAlive(request), context.channel(), null);
  }

  public static void sendStatus(@NotNull HttpResponseStatus status, boolean keepAlive, @NotNull Channel channel) {
    sendStatus(status, keepAlive, channel, null);
  }

  private static void sendStatus(HttpResponseStatus status, boolean keepAlive, Channel channel, @Nullable String text) {
    byte[] body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(body));
    if (text != null) {
      response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=utf-8");
    }
    HttpUtil.setKeepAlive(response, keepAlive);
    send(response, channel);
  }

  /** Writes the response (with its content length) to the channel. */
  public static void send(@NotNull FullHttpResponse response, @NotNull Channel channel) {
    HttpUtil.setContentLength(response, response.content().readableBytes());
    channel.attr(RESPONSE_SENT).set(Boolean.TRUE);
    channel.writeAndFlush(response);
  }

  public static @Nullable String getStringParameter(@NotNull String name, @NotNull QueryStringDecoder urlDecoder) {
    List<String> values = urlDecoder.parameters().get(name);
    return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
  }

  public static int getIntParameter(@NotNull String name, @NotNull QueryStringDecoder urlDecoder) {
    String value = getStringParameter(name, urlDecoder);
    if (value == null) {
      return -1;
    }
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  public static boolean getBooleanParameter(@NotNull String name, @NotNull QueryStringDecoder urlDecoder) {
    List<String> values = urlDecoder.parameters().get(name);
    if (values == null || values.isEmpty()) {
      return false;
    }
    String value = values.get(values.size() - 1);
    return value.isEmpty() || Boolean.parseBoolean(value);
  }
}
