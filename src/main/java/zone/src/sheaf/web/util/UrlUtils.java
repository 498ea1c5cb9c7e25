/*
 * Joins URL path segments with single slashes after trimming the slashes from each segment's ends.
 */
package zone.src.sheaf.web.util;

public final class UrlUtils
{
    public static String join(String... segments)
    {
        return join(true, segments);
    }

    public static String join(boolean startWithSlash, String... segments)
    {
        StringBuilder result = new StringBuilder();

        for (String segment: segments)
        {
            // Without a leading slash, a separator still goes in once text exists: join(false,
            // "a/", "/b") gives "a/b", while join(true, "a/", "/b") gives "/a/b".
            if (startWithSlash || result.length() > 0)
            {
                result.append('/');
            }
            result.append(trimSlashes(segment));
        }

        return result.toString();
    }

    public static String trimSlashes(String path)
    {
        int start = 0;
        int end = path.length();

        for (; start < path.length() && path.charAt(start) == '/'; start++)
        {
        }

        // end cannot pass start, so a path of only slashes such as "///" yields "".
        for (; end > start && path.charAt(end - 1) == '/'; end--)
        {
        }

        return path.substring(start, end);
    }
}
