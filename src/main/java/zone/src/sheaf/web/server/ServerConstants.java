/*
 * Property keys and defaults shared by server implementations. Keys containing ${connector>.} are
 * per-connector templates; SUBST_CONNECTOR names that substitution variable, in the same way
 * WebjarsResolver binds "ctx" for its ${ctx>.} key.
 */
package zone.src.sheaf.web.server;

public interface ServerConstants {
	String DEFAULT_PROPERTY_PREFIX = "zone.src.";

	String SETUID_PATH = "${_}setuid.path";
	String SETUID_UMASK = "${_}setuid.umask";
	String SETUID_GROUP = "${_}setuid.group";
	String SETUID_USER = "${_}setuid.user";

	String LIB_SETUID_PATH = "${_}setuid.lib.path";
	
	/**
	 * Unlike the other keys this one has no ${_} placeholder, so it is looked up exactly as
	 * written.
	 */
	String JETTY_LIB_SETUID_PATH = "jetty.libsetuid.path";

	String WEB_CONFIDENTIAL_PATHS = "${_}web.confidential.pathSpecs";
	
	String WEB_CONNECTORS = "${_}web.connectors";
	/**
	 * Each key from here to the next group holds one setting per connector, selected through the
	 * connector substitution.
	 */
	String WEB_CONNECTOR_CONTEXT_HOST = "${_}web.connector.${connector>.}contextHost";
	String WEB_CONNECTOR_PORT = "${_}web.connector.${connector>.}port";
	String WEB_CONNECTOR_SECURE_PORT = "${_}web.connector.${connector>.}securePort";
	String WEB_CONNECTOR_INSECURE = "${_}web.connector.${connector>.}insecure";
	String WEB_CONNECTOR_BIND_HOST = "${_}web.connector.${connector>.}bindHost";
	String WEB_CONNECTOR_ACCEPTORS = "${_}web.connector.${connector>.}acceptors";
	String WEB_CONNECTOR_SELECTORS = "${_}web.connector.${connector>.}selectors";
	String WEB_CONNECTOR_FORWARDED = "${_}web.connector.${connector>.}forwarded";
	String WEB_CONNECTOR_PROXY_PROTOCOL = "${_}web.connector.${connector>.}proxyProtocol";
	String WEB_CONNECTOR_PROXY_SECURE_CHANNEL = "${_}web.connector.${connector>.}proxySecureChannel";
	String WEB_CONNECTOR_HSTS_MAX_AGE = "${_}web.connector.${connector>.}hstsMaxAge";
	String WEB_CONNECTOR_HSTS_INCLUDE_SUBDOMAINS = "${_}web.connector.${connector>.}hstsIncludeSubdomains";
	String WEB_CONNECTOR_MAX_IDLE_TIME = "${_}web.connector.${connector>.}maxIdleTime";

	/**
	 * Keystore settings carry no connector placeholder, so one value serves every connector.
	 */
	String WEB_KEYSTORE = "${_}web.connector.keyStore";
	String WEB_KEYSTORE_PW = "${_}web.connector.keyStorePassword";
	String WEB_KEYMANAGER_PW = "${_}web.connector.keyManagerPassword";

	/**
	 * Must equal the variable name used in the ${connector>.} templates above.
	 */
	String SUBST_CONNECTOR = "connector";

	/**
	 * Default ports: 8080 without TLS, 8443 with it.
	 */
	int DEFAULT_INSECURE_PORT = 8080;
	int DEFAULT_SECURE_PORT = 8443;

	/**
	 * Scheme prefixes include the "://" separator, so only host and port need appending.
	 */
	String HTTP_SCHEME = "http://";
	String HTTPS_SCHEME = "https://";
	String LOCALHOST = "localhost";
}
