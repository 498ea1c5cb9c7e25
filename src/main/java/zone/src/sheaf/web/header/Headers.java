/*
 * Lets callers read a single header's value by giving its name.
 */
package zone.src.sheaf.web.header;

public interface Headers {

	String getHeaderValue(String headerName);

}
