/*
 * Servlet-based server context hosting web apps supplied by subclasses. init only stores the
 * ServerInfo; the initializer from getInitializer later, at servlet startup, gives the context
 * path to apps that take it, initialises each app with that ServerInfo and registers a Jersey
 * ServletContainer for every REST app under its URL patterns. The ServerInfo is held only between
 * init and startup: installWebApps requires it and clears it afterwards, so init must run first
 * and each init supports one startup.
 */
package zone.src.sheaf.web.server;

import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

import zone.src.sheaf.web.server.app.ContextPathAware;
import zone.src.sheaf.web.server.app.RestApp;
import zone.src.sheaf.web.server.app.WebApp;

public abstract class AbstractAppContext extends AbstractServletBasedContext {

	/**
	 * URL of the classpath resource "empty" beside ServerContext; class initialisation throws
	 * NullPointerException if that resource cannot be found.
	 */
	public static final String EMPTY_RESOURCE = ServerContext.class.getResource("empty").toExternalForm();

	private ServerInfo serverInfo;

	public AbstractAppContext() {
		super();
	}
	
	@Override
	public void init(ServerInfo serverInfo) throws IOException {
		this.serverInfo = serverInfo;
	}

	protected ServerInfo getServerInfo() {
		return this.serverInfo;
	}
	
	protected abstract Iterable<WebApp> getWebApps();

	@Override
	public ServerContextInitializer getInitializer() {
		return new ServerContextInitializer() {
			@Override
			public void onStartup(ServletContext servletContext) throws ServletException {
				installWebApps(servletContext);
			}

			@Override
			public void onShutdown(ServletContext servletContext) throws ServletException {
				destroyWebApps(servletContext);
			}
		};
	}

	protected void installWebApps(ServletContext servletContext) throws ServletException {
		// Fails if init has not run or startup already consumed the ServerInfo.
		Preconditions.checkNotNull(this.serverInfo);
		try {
			initApps();
			registerApps(servletContext);
		}
		finally {
			// Cleared even when an app fails, so the ServerInfo is never kept past startup.
			this.serverInfo = null;
		}
	}

	/**
	 * Hook for subclasses; the base version does nothing on shutdown.
	 */
	protected void destroyWebApps(ServletContext servletContext) throws ServletException {
	}

	private void initApps() throws ServletException {
		// getWebApps is iterated again by registerApps, so it should yield the same apps both
		// times.
		for (WebApp app : getWebApps()) {
			try {
				// The context path is set before init so an app can use it while initialising.
				if (app instanceof ContextPathAware) {
					((ContextPathAware)app).setContextPath(getPath());
				}
				app.init(serverInfo);
			}
			catch (IOException e) {
				// The first failing app aborts startup; later apps are neither initialised nor
				// registered.
				throw new ServletException(e);
			}
		}
	}

	private void registerApps(ServletContext servletContext) {
		for (WebApp app : getWebApps()) {
			// Apps that are not REST apps are initialised but get no servlet here.
			if (app instanceof RestApp) {
				RestApp rApp = (RestApp)app;
				ResourceConfig resourceConfig = ResourceConfig.forApplication(rApp.getResourceConfig());
				// The servlet is named after the app; the servlet API returns null for a name
				// already registered, so REST app names must be unique within the servlet context.
				ServletRegistration.Dynamic resourceServletRegistration = servletContext.addServlet(rApp.getName(), new ServletContainer(resourceConfig));
				// Async support is enabled so the REST resources may suspend requests.
				resourceServletRegistration.setAsyncSupported(true);
				resourceServletRegistration.addMapping(rApp.getUrlPatterns());
			}
		}
	}
}
