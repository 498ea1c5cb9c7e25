/*
 * Adds HTTP access logging to a Jetty server when a logback-access configuration file exists for
 * the current run type. The file path is given to a Logback request log, which sits in a
 * request-log handler passed to the server's wrapHandler. When no file is found, only a warning is
 * logged.
 */
package zone.src.sheaf.web.server.jetty;

import ch.qos.logback.access.jetty.RequestLogImpl;

import java.io.File;

import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zone.src.sheaf.properties.ApplicationProperties;
import zone.src.sheaf.web.server.Server;
import zone.src.sheaf.web.server.ServerConfigurator;

public class LogbackAccessLogConfigurator implements ServerConfigurator
{
    private static final Logger LOG = LoggerFactory.getLogger(LogbackAccessLogConfigurator.class);

    @Override
    public void configure(Server server)
    {
        File configFile = ApplicationProperties.getConfigFile(ApplicationProperties.CONFIG_DIR, "logback-access", ApplicationProperties.getRunType(), ".xml");

        if (configFile != null)
        {
            RequestLogHandler requestLogHandler = new RequestLogHandler();
            RequestLogImpl requestLog = new RequestLogImpl();
            requestLog.setFileName(configFile.getAbsolutePath());
            requestLogHandler.setRequestLog(requestLog);
            ((JettyServer)server).wrapHandler(requestLogHandler);
            requestLog.start();
        }
        else
            LOG.warn("No configuration for access log found");
    }
}
