package zone.src.sheaf.properties;

import java.io.File;
import java.util.Map;

/**
 * The application's root settings, read from the Java system properties (-D).
 */
public final class ApplicationProperties {

    public static final PropertiesInfo PROPS = new PropertiesInfo(null);

    public static final File CONFIG_DIR = PROPS.getConfigDir();

    private ApplicationProperties() {
    }

    public static String get(String key) {
        return PROPS.get(key);
    }

    public static String get(String key, Map<String, String> substitutes) {
        return PROPS.get(key, substitutes);
    }

    public static boolean isDebug() {
        return PROPS.isDebug();
    }

    public static String getRunType() {
        return PROPS.getRunType();
    }

    /**
     * The file name-runType+ext in dir, else name+ext, else null when neither exists.
     */
    public static File getConfigFile(File dir, String name, String runType, String ext) {
        if (runType != null) {
            final File runTypeFile = new File(dir, name + '-' + runType + ext);
            if (runTypeFile.isFile()) {
                return runTypeFile;
            }
        }
        final File file = new File(dir, name + ext);
        return file.isFile() ? file : null;
    }
}
