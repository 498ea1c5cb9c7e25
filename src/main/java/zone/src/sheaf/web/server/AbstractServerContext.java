/*
 * Base server context holding a context path, which defaults to the empty root context, and an
 * optional host list. setPath accepts only names built from letters, digits and !~*'()_.- so
 * slashes are rejected. init does nothing and no resource resolver is provided unless a subclass
 * overrides them.
 */
package zone.src.sheaf.web.server;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import zone.src.sheaf.web.server.resolver.ResourceResolver;

public abstract class AbstractServerContext implements ServerContext {
	
	/**
	 * The empty string also matches, which is how the root context passes validation.
	 */
	private static final Pattern PATTERN_CONTEXT_NAME = Pattern.compile("[a-z0-9!~*'()_.-]*", Pattern.CASE_INSENSITIVE);
	
	private String path = ""; // default context

	private String[] hosts;
	
	
	protected AbstractServerContext() {
		super();
	}

	@Override
	public void init(ServerInfo serverInfo) throws IOException {
	}

	@Override
	public @Nonnull String getPath() {
		return this.path;
	}

	public void setPath(@Nonnull String path) {
		Preconditions.checkArgument(isValidContextName(path));
		this.path = path;
	}

	@Override
	public @Nullable String[] getHosts() {
		return hosts;
	}

	public void setHosts(@Nullable String[] hosts) {
		this.hosts = hosts;
	}

	@Override
	public ResourceResolver getResourceResolver() {
		return null;
	}
	
	public static boolean isValidContextName(String name) {
		// Null is invalid; "" and names like "webjars" are valid, "/webjars" is not.
		return name != null && PATTERN_CONTEXT_NAME.matcher(name).matches();
	}
}
