/*
 * Server context that sets itself up through a servlet-startup initializer supplied by subclasses.
 */
package zone.src.sheaf.web.server;

public abstract class AbstractServletBasedContext extends AbstractServerContext {
	public abstract ServerContextInitializer getInitializer();
}
