package zone.src.sheaf.web.header;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * An HTTP response header: a name and its values, each sent as its own line.
 */
public class Header {

	/**
	 * Marker for a 304 Not Modified response. It is compared by identity and never written.
	 */
	public static final Header HEADER_NOT_MODIFIED = new Header("Not-Modified");

	public static final Header HEADER_CACHE_NO_STORE_NO_CACHE_MUST_REVALIDATE = new Header("Cache-Control", "no-store, no-cache, must-revalidate");

	public static final Header EXPIRES_0 = new Header("Expires", "0");

	/**
	 * One year, for URLs that carry the version of their content.
	 */
	public static final Header HEADER_CACHE_FAR_FUTURE_EXPIRES = new Header("Cache-Control", "public, max-age=31536000");

	private final String name;

	private final List<String> values;

	public Header(String name, String... values) {
		this.name = name;
		this.values = ImmutableList.copyOf(values);
	}

	public String getName() {
		return name;
	}

	public List<String> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return name + ": " + values;
	}
}
