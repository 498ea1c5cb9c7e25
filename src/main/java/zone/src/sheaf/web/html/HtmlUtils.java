package zone.src.sheaf.web.html;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * <p>Utility methods dealing with HTML specifications.</p>
 */
public final class HtmlUtils {

    /** Regular expression to (partially) verify compliance of a name for a custom element */
    private static final Pattern CUSTOM_ELEMENT_NAME_PATTERN = Pattern.compile("[a-z][a-z0-9._-]*\\-[a-z0-9._-]*");

    /** Collection of names which are invalid custom element names but match the regular expression. */
    private static final Set<String> INVALID_CUSTOM_ELEMENT_NAMES = ImmutableSet.of(
            "annotation-xml", "color-profile", "font-face", "font-face-src", "font-face-uri", "font-face-format", "font-face-name",
            "missing-glyph");


    /**
     * Return {@code true} if {@code elementName} is a valid custom element name, {@code false} otherwise
     *
     * @param elementName element name to check
     */
    public static boolean isValidCustomElementName(CharSequence elementName) {
        // A null name gives false instead of throwing. The whole name must match the pattern, so
        // it needs a lowercase start and at least one hyphen. Reserved names such as font-face
        // also match the pattern, so they are rejected by the set check afterwards.
        return elementName != null && CUSTOM_ELEMENT_NAME_PATTERN.matcher(elementName).matches() && !INVALID_CUSTOM_ELEMENT_NAMES.contains(elementName.toString());
    }
}
