package zone.src.sheaf.properties;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zone.src.sheaf.web.server.ServerConstants;

/**
 * Settings read through key templates. ${_} stands for the prefix, and ${name>.} for the value of
 * the substitute name followed by a dot, or nothing when there is no such substitute. A value is
 * looked up in the values set here, then in the parent, then in the Java system properties.
 */
public class PropertiesInfo {

    /**
     * One of production, debug or testing.
     */
    public static final String RUN_TYPE = "${_}runType";
    public static final String CONFIG_DIR = "${_}configDir";

    private static final Pattern SUBSTITUTE = Pattern.compile("\\$\\{([^}>]+)>([^}]*)\\}");

    private final PropertiesInfo parent;
    private final Map<String, String> values = new HashMap<>();

    public PropertiesInfo(PropertiesInfo parent) {
        this.parent = parent;
    }

    public String getPrefix() {
        return ServerConstants.DEFAULT_PROPERTY_PREFIX;
    }

    public String getRunType() {
        return get(RUN_TYPE);
    }

    public boolean isTesting() {
        return "testing".equals(getRunType());
    }

    public boolean isDebug() {
        return "debug".equals(getRunType());
    }

    public boolean isProduction() {
        return "production".equals(getRunType());
    }

    /**
     * The config dir property, or the working directory when it is not set.
     */
    public File getConfigDir() {
        final String dir = get(CONFIG_DIR);
        return new File(dir == null ? "." : dir);
    }

    public String get(String key) {
        return get(key, null);
    }

    public String get(String key, Map<String, String> substitutes) {
        return lookup(toKey(key, substitutes));
    }

    public void set(String key, String value) {
        set(key, value, null);
    }

    public void set(String key, String value, Map<String, String> substitutes) {
        values.put(toKey(key, substitutes), value);
    }

    private String lookup(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        return parent != null ? parent.lookup(key) : System.getProperty(key);
    }

    private String toKey(String template, Map<String, String> substitutes) {
        final Matcher matcher = SUBSTITUTE.matcher(template.replace("${_}", getPrefix()));
        final StringBuffer key = new StringBuffer();
        while (matcher.find()) {
            final String value = substitutes == null ? null : substitutes.get(matcher.group(1));
            matcher.appendReplacement(key, value == null ? "" : Matcher.quoteReplacement(value + matcher.group(2)));
        }
        matcher.appendTail(key);
        return key.toString();
    }
}
