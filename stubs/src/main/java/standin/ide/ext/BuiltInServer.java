// Stand-in for IntelliJ IDEA: the built-in HTTP server, answering requests in memory through netty's EmbeddedChannel.
package standin.ide.ext;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.ReferenceCountUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.ide.HttpRequestHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handlers (plugin.xml "httpRequestHandler") are registered here; {@link #request} sends a request the way the
 * server would dispatch it (first handler whose isSupported accepts it) and returns the answer written to the channel.
 */
public final class BuiltInServer {
  public static final int PORT = 63342;

  /** One request and its answer. */
  public record Exchange(String method, String uri, int status, String body) {
    @Override
    public String toString() {
      return method + " " + uri + " -> " + status + (body.isEmpty() ? "" : " " + body);
    }
  }

  private static final List<HttpRequestHandler> HANDLERS = Collections.synchronizedList(new ArrayList<>());
  private static final List<Exchange> EXCHANGES = Collections.synchronizedList(new ArrayList<>());

  private BuiltInServer() {
  }

  public static void register(@NotNull HttpRequestHandler handler) {
    HANDLERS.add(handler);
  }

  public static @NotNull List<HttpRequestHandler> handlers() {
    synchronized (HANDLERS) {
      return new ArrayList<>(HANDLERS);
    }
  }

  /** A GET request for the uri (e.g. "/api/OpenScreenFile?name=crm"), from localhost. */
  public static @NotNull FullHttpResponse get(@NotNull String uri) {
    FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, uri, Unpooled.EMPTY_BUFFER);
    request.headers().set(HttpHeaderNames.HOST, "localhost:" + PORT);
    return request(request);
  }

  /** Dispatches the request; 404 when no handler takes it, 500 when one fails without answering. */
  public static @NotNull FullHttpResponse request(@NotNull FullHttpRequest request) {
    String method = request.method().name();
    String uri = request.uri();
    HttpRequestHandler handler = null;
    for (HttpRequestHandler candidate : handlers()) {
      if (candidate.isSupported(request)) {
        handler = candidate;
        break;
      }
    }
    // Only the first handler whose isSupported accepts the request is run. The boolean that
    // process returns is ignored, so a handler that returns false without writing gives a 500
    // here. IntelliJ's server instead goes on to the next supporting handler and answers 404 when
    // none processes the request.
    FullHttpResponse response = handler == null ? null : run(handler, request);
    if (response == null) {
      HttpResponseStatus status = handler == null ? HttpResponseStatus.NOT_FOUND : HttpResponseStatus.INTERNAL_SERVER_ERROR;
      response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.EMPTY_BUFFER);
    }
    EXCHANGES.add(new Exchange(method, uri, response.status().code(), bodyOf(response)));
    return response;
  }

  private static @Nullable FullHttpResponse run(HttpRequestHandler handler, FullHttpRequest request) {
    Throwable[] failure = new Throwable[1];
    // The request never crosses a socket and no HTTP codec sits in the pipeline. The answer is the
    // response object the handler writes, not bytes encoded by the server.
    EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter() {
      @Override
      public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
          FullHttpRequest req = (FullHttpRequest) msg;
          handler.process(new QueryStringDecoder(req.uri()), req, ctx);
        } catch (Exception | LinkageError e) {
          failure[0] = e;
        } finally {
          ReferenceCountUtil.release(msg);
        }
      }
    });
    request.retain();
    channel.writeInbound(request);
    FullHttpResponse response = null;
    for (Object out = channel.readOutbound(); out != null; out = channel.readOutbound()) {
      if (response == null && out instanceof FullHttpResponse full) {
        response = full;
      } else {
        ReferenceCountUtil.release(out);
      }
    }
    channel.finishAndReleaseAll();
    if (response == null && failure[0] != null) {
      return new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR,
          Unpooled.copiedBuffer(String.valueOf(failure[0]), StandardCharsets.UTF_8));
    }
    return response;
  }

  public static @NotNull String bodyOf(@NotNull FullHttpResponse response) {
    ByteBuf content = response.content();
    return content.toString(content.readerIndex(), content.readableBytes(), StandardCharsets.UTF_8);
  }

  public static @NotNull List<Exchange> exchanges() {
    synchronized (EXCHANGES) {
      return new ArrayList<>(EXCHANGES);
    }
  }

  public static void clear() {
    EXCHANGES.clear();
  }
}
