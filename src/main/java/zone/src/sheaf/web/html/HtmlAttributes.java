/*
 * Holds the shared string key used for the HTML id attribute.
 */
package zone.src.sheaf.web.html;

public interface HtmlAttributes {


    String ID = "id";

}
