/*
 * Holds shared string keys for the style attribute and the hidden value.
 */
package zone.src.sheaf.web.constants;

public interface StyleConstants {

    String STYLE = "style";

    String HIDDEN = "hidden";
}
