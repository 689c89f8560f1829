// Stand-in for IntelliJ IDEA: a plain Url value (scheme://authority/path?parameters).
package standin.ide.ext;

import com.intellij.util.Url;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

/**
 * Keeps the four URL parts exactly as given and does not check the documented '/' and '?' forms.
 * toDecodedForm joins the parts raw. toExternalForm rebuilds them through java.net.URI with the
 * leading '?' removed, and falls back to the raw join when URI rejects the parts.
 */
public final class SimpleUrl implements Url {
  private final String scheme;
  private final String authority;
  private final String path;
  private final String parameters;

  /** path starts with '/', parameters (if any) start with '?'. */
  public SimpleUrl(@Nullable String scheme, @Nullable String authority, @NotNull String path, @Nullable String parameters) {
    this.scheme = scheme;
    this.authority = authority;
    this.path = path;
    this.parameters = parameters;
  }

  @Override
  public @NotNull String getPath() {
    return path;
  }

  @Override
  public boolean isInLocalFileSystem() {
    return "file".equals(scheme);
  }

  @Override
  public @NotNull String toDecodedForm() {
    StringBuilder sb = new StringBuilder();
    if (scheme != null) {
      sb.append(scheme).append("://");
    }
    if (authority != null) {
      sb.append(authority);
    }
    sb.append(path);
    if (parameters != null) {
      sb.append(parameters);
    }
    return sb.toString();
  }

  /** Encoded as a URI (spaces and other characters outside the URI syntax escaped). */
  @Override
  public @NotNull String toExternalForm() {
    try {
      String query = parameters == null ? null : parameters.startsWith("?") ? parameters.substring(1) : parameters;
      return new URI(scheme, authority, path, query, null).toASCIIString();
    } catch (URISyntaxException e) {
      return toDecodedForm();
    }
  }

  @Override
  public @Nullable String getScheme() {
    return scheme;
  }

  @Override
  public @Nullable String getAuthority() {
    return authority;
  }

  @Override
  public @Nullable String getParameters() {
    return parameters;
  }

  @Override
  public @NotNull Url trimParameters() {
    return parameters == null ? this : new SimpleUrl(scheme, authority, path, null);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SimpleUrl other && Objects.equals(scheme, other.scheme) && Objects.equals(authority, other.authority)
        && path.equals(other.path) && Objects.equals(parameters, other.parameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scheme, authority, path, parameters);
  }

  @Override
  public String toString() {
    return toExternalForm();
  }
}
