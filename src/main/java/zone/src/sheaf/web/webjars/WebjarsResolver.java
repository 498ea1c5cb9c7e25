/*
 * Maps a webjars path template such as "/jquery/${version}/jquery.min.js" to the single matching
 * classpath resource under META-INF/resources/webjars, filling in the version that is actually
 * packaged. The cache loader in the constructor splits the template into a package prefix and a
 * regex for what follows the version. resolve() scans the classpath with that prefix and regex and
 * wraps the one hit in WebjarsInfo. The public accessors read the cached result, so each template
 * is resolved once per cache entry.
 */
package zone.src.sheaf.web.webjars;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;

import java.io.InputStream;
import java.net.URL;
import java.util.Set;
import java.util.regex.Pattern;

import org.reflections.Reflections;
import org.reflections.scanners.ResourcesScanner;
import org.reflections.util.ConfigurationBuilder;

import zone.src.sheaf.properties.SystemProperties;

public class WebjarsResolver {

  public static final String WEBJARS_BASE = "META-INF.resources.webjars";
  public static final String WEBJARS_RESOURCE_PATH = WEBJARS_BASE.replace('.', '/');

  private static final String PROP_WEBJARS_URLS_CACHE = "${_}webjars${ctx:.}urls.cache";
  private static final String DEFAULT_CACHE_SPEC = "maximumSize=5000";

  private final String root;
  private final String cacheSpec;
  private final LoadingCache<String, WebjarsInfo> refs;

  // ============================================== methods

  public WebjarsResolver() {
    this(null, "/webjars");
  }

  public WebjarsResolver(String ctx, String root) {
    this.root = root;
    // A non-null ctx is passed to SystemProperties under the name "ctx" when the property key is
    // expanded; if no cache spec is found, the cache is capped at 5000 entries.
    cacheSpec = ctx == null
        ? SystemProperties.get(PROP_WEBJARS_URLS_CACHE)
        : SystemProperties.get(PROP_WEBJARS_URLS_CACHE, ImmutableMap.of(
            "ctx", ctx));
    refs = CacheBuilder.from(cacheSpec == null ? DEFAULT_CACHE_SPEC : cacheSpec).build(
        new CacheLoader<String, WebjarsInfo>() {
          @Override
          public WebjarsInfo load(String path) {
            Preconditions.checkArgument(path.startsWith("/"),
                "webjars url should start with '/': " + path);
            StringBuilder startBuilder = new StringBuilder(WEBJARS_BASE);
            StringBuilder matcherBuilder = new StringBuilder("[^/]*");
            // The leading slash is dropped and both '/' and '\' split segments, so
            // "/jquery/${version}/jquery.min.js" gives [jquery, ${version}, jquery.min.js].
            String[] parts = path.substring(1).split("/|\\\\");

            // package path up to the first placeholder segment
            int idx;
            // Segments before the first one starting with '$' extend the dotted package, giving
            // "META-INF.resources.webjars.jquery" in the example.
            for (idx = 0; idx != parts.length; idx++) {
              if (parts[idx].startsWith("$")) {
                break;
              }
              startBuilder.append('.').append(parts[idx]);
            }

            // The placeholder must be exactly "${version}"; idx++ then skips it so only the
            // segments after it reach the matcher.
            if (idx == parts.length || !"${version}".equals(parts[idx++])) {
              throw new IllegalStateException(
                  "webjars url does not have a reference to ${version}: " + path);
            }

            for (; idx < parts.length; idx++) {
              // Each later segment is quoted and joined by an escaped dot, so the example matcher
              // is "[^/]*\.\Qjquery.min.js\E", where "[^/]*" absorbs a version such as "3.1.1".
              matcherBuilder.append("\\.").append(Pattern.quote(parts[idx]));
            }

            String start = startBuilder.toString();
            return resolve(path, start, matcherBuilder.toString());
          }
        });
  }

  public String ref(String path) {
    // With the default root this yields, for example, "/webjars/jquery/3.1.1/jquery.min.js".
    return root + refs.getUnchecked(path).ref;
  }

  public InputStream stream(String path) {
    return getClass().getResourceAsStream("/" + WEBJARS_RESOURCE_PATH + refs.getUnchecked(path).ref);
  }

  public URL url(String path) {
    return getClass().getResource("/" + WEBJARS_RESOURCE_PATH + refs.getUnchecked(path).ref);
  }

  public String version(String path) {
    return refs.getUnchecked(path).version;
  }

  private WebjarsInfo resolve(String path, String start, final String matcher) {
    final String prefix = start + '.';

    Reflections scanner = new Reflections(
        ConfigurationBuilder.build(start).addScanners(new ResourcesScanner()).filterInputsBy(
            new Predicate<String>() {
              @Override
              public boolean apply(String input) {
                // Inputs are dotted names, so only those under the package prefix whose remainder
                // matches the version-plus-file regex pass.
                return input.startsWith(prefix) && input.substring(prefix.length()).matches(matcher);
              }
            }));

    Set<String> resources = scanner.getResources(Pattern.compile(".*"));

    // Exactly one match is required; a template that fits two packaged versions is rejected
    // instead of picking one.
    if (resources.size() == 1) {
      return new WebjarsInfo(resources.iterator().next(), start);
    } else if (resources.isEmpty()) {
      throw new IllegalStateException("Not a webjars resource: " + path);
    } else {
      throw new IllegalStateException(path + " matches multiple webjars resources: " + resources);
    }
  }

  private final static class WebjarsInfo {
    private final String ref;
    private final String version;

    private WebjarsInfo(String path, String start) {
      // The ref keeps its leading slash, e.g. "/jquery/3.1.1/jquery.min.js", so callers can append
      // it directly to a root.
      ref = path.substring(WEBJARS_RESOURCE_PATH.length());

      // the version is the path segment directly after the package path
      int idxVersionStart = start.length() + 1;
      int idxVersionEnd = path.indexOf('/', idxVersionStart);

      // The dotted start is as long as its slash form, so the character just before
      // idxVersionStart must be '/' and the version is the non-empty text up to the next '/'.
      Preconditions.checkArgument(path.charAt(idxVersionStart - 1) == '/');
      Preconditions.checkArgument(idxVersionEnd > idxVersionStart);
      version = path.substring(idxVersionStart, idxVersionEnd);
    }
  }
}
