package zone.src.sheaf.utils;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Encodes for a URL query in UTF-8.
     */
    public static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Reads the reader to its end; the caller closes it.
     */
    public static String toString(Reader reader) throws IOException {
        return CharStreams.toString(reader);
    }
}
