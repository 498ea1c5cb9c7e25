/*
 * Holds the resource locations of a web application context, given as strings or resolved through
 * a class's classpath into external URL form; the array passed in or returned is the stored one,
 * not a copy.
 */
package zone.src.sheaf.web.server;

/**
 * Web application context.
 * 
 */
public class WebappContext extends ServerContext {

    private String[] resources;

    public WebappContext(String resource) {
        this(new String[] { resource });
    }

    public WebappContext(String[] resources) {
        this.resources = resources;
    }

    public WebappContext(Class<?> libraryClass, String... paths) {
        resources = new String[paths.length];
        for (int i = 0; i != paths.length; i++) {
            // Paths resolve relative to libraryClass's package unless they begin with "/";
            // getResource returns null for a missing resource, so every path must exist.
            resources[i] = libraryClass.getResource(paths[i]).toExternalForm();
        }
    }

    /**
     * @return the resources
     */
    public String[] getResources() {
        return resources;
    }

    /**
     * @param resources
     *            the resources to set
     */
    public void setResources(String[] resources) {
        this.resources = resources;
    }
}
