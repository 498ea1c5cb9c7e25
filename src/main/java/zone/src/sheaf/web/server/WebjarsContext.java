package zone.src.sheaf.web.server;

/**
 * Static classpath context for WebJars.
 *
 */
public class WebjarsContext extends StaticClasspathContext {

    public WebjarsContext(String path) {
        // classpath
        super("/META-INF/resources/webjars");

        setPath(path);
    }

}
