/*
 * Resolves a webjar reference containing a ${version} segment to the single matching classpath
 * resource, recovering the real version. load turns the segments before ${version} into a dotted
 * package prefix and those after it into a regex tail. resolve then scans the classpath with
 * Reflections for resources under that prefix whose remaining name matches, and createResourceInfo
 * splits the one hit into its context path and version. No hit or several hits throw
 * IllegalStateException.
 */
package zone.src.sheaf.web.resource.webjars;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;

import java.util.Set;
import java.util.regex.Pattern;

import org.reflections.Reflections;
import org.reflections.scanners.ResourcesScanner;
import org.reflections.util.ConfigurationBuilder;

import zone.src.sheaf.properties.ApplicationProperties;
import zone.src.sheaf.web.server.resolver.AbstractResourceResolver;

public class WebjarsResolver extends AbstractResourceResolver {
	
	public static final String WEBJARS_RESOLVER_ID = "webjars";
	
	private static final String PROP_WEBJARS_URLS_CACHE = "${_}webjars.${ctx>.}urls.cache";
	
	WebjarsResolver(String ctx, String root) {
		// With no ctx the cache property key is read without substitutions; otherwise ctx is bound
		// to the "ctx" variable of the key template.
		super(root, WebjarsContext.WEBJARS_RESOURCE_PATH, ctx == null ? ApplicationProperties.get(PROP_WEBJARS_URLS_CACHE) : ApplicationProperties.get(PROP_WEBJARS_URLS_CACHE, ImmutableMap.of("ctx", ctx)));
	}
	
	public static WebjarsResolver create() {
		return create(null, WebjarsContext.DEFAULT_WEBJARS_CONTEXT_ROOT_AS_PATH);
	}

	public static WebjarsResolver create(String ctx, String root) {
		return new WebjarsResolver(ctx, root);
	}

	@Override
	public String getId() {
		return WEBJARS_RESOLVER_ID;
	}

	@Override
	protected ResourceInfo load(final String ref) {
		// References must be context-absolute, e.g. "/jquery/${version}/jquery.min.js".
		Preconditions.checkArgument(ref.startsWith("/"), "context url should start with '/': " + ref);
		StringBuilder startBuilder = new StringBuilder(WebjarsContext.WEBJARS_PACKAGE);
		// Drops the leading '/' and splits on forward or back slashes.
		String[] parts = ref.substring(1).split("/|\\\\");
		int idx = 0;
		// Collects segments up to the first one starting with '$'; for the example above the
		// prefix becomes META-INF.resources.webjars.jquery.
		for (; idx != parts.length && !parts[idx].startsWith("$"); ++idx) {
			startBuilder.append('.').append(parts[idx]);
		}
		String ver = idx < parts.length ? parts[idx++] : null;
		// The first '$' segment must be exactly ${version}; a reference without one (ver null) or
		// with another placeholder is rejected.
		if (!"${version}".equals(ver)) {
			throw new IllegalStateException("context url does not have a reference to ${version}: " + ref);
		}
		// Tail regex: any run of non-slash characters for the version, then each later segment
		// quoted and joined by a dot, e.g. [^/]*\.\Qjquery.min.js\E.
		StringBuilder matcherBuilder = new StringBuilder("[^/]*");
		for (; idx < parts.length; ++idx) {
			matcherBuilder.append("\\.").append(Pattern.quote(parts[idx]));
		}
		String start = startBuilder.toString();
		return resolve(ref, start, matcherBuilder.toString());
	}

	private ResourceInfo resolve(String path, String start, String matcher) {
		final String prefix = start + '.';
		// Scans only the start package and keeps inputs whose dotted name, after the prefix and
		// its dot, matches the tail regex.
		Reflections reflections = new Reflections(ConfigurationBuilder.build(start).addScanners(new ResourcesScanner()).filterInputsBy(new Predicate<String>() {
			@Override
			public boolean apply(String input) {
				return input.startsWith(prefix) && input.substring(prefix.length()).matches(matcher);
			}
		}));
		// The pattern .* keeps every resource that passed the input filter, so the filter alone
		// decides the matches.
		Set<String> resources = reflections.getResources(Pattern.compile(".*"));
		if (resources.size() == 1) {
			// The only match
			return createResourceInfo(resources.iterator().next(), start);
		}
		else if (resources.isEmpty()) {
			throw new IllegalStateException("Not a webjars resource: " + path);
		}
		else {
			// Several versions of the same file on the classpath make the reference ambiguous.
			throw new IllegalStateException(path + " matches multiple webjars resources: " + resources);
		}
	}

	private ResourceInfo createResourceInfo(String path, String start) {
		// Cuts one character less than WEBJARS_RESOURCE_PATH, which fits a resource name without
		// the leading slash: META-INF/resources/webjars/jquery/3.6.0/jquery.min.js gives
		// /jquery/3.6.0/jquery.min.js.
		String ref = path.substring(WebjarsContext.WEBJARS_RESOURCE_PATH.length() - 1);
		// The dotted start is as long as the slashed path up to the same point, so the version
		// begins one character later; start META-INF.resources.webjars.jquery (33 chars) puts it
		// at index 34.
		int idxVersionStart = start.length() + 1;
		int idxVersionEnd = path.indexOf('/', idxVersionStart);
		// Confirms the prefix ended on a segment boundary and that a non-empty version is followed
		// by '/'; a missing '/' makes indexOf return -1 and fails the second check.
		Preconditions.checkArgument(path.charAt(idxVersionStart - 1) == '/');
		Preconditions.checkArgument(idxVersionEnd > idxVersionStart);
		String version = path.substring(idxVersionStart, idxVersionEnd);
		return new ResourceInfo(ref, version);
	}

}
