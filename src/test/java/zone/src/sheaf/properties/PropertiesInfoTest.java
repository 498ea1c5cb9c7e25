/*
 * Checks how PropertiesInfo turns key templates into keys and the order in which it looks values
 * up, then which file ApplicationProperties.getConfigFile picks. The assertions expect ${_} to
 * become zone.src., so they depend on that prefix.
 */
package zone.src.sheaf.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.common.collect.ImmutableMap;

import java.io.File;

import org.junit.jupiter.api.Test;

import zone.src.sheaf.web.TestSupport;

class PropertiesInfoTest {

    @Test
    void keyTemplatesTakeThePrefixAndTheSubstituteWhenThereIsOne() {
        final PropertiesInfo properties = new PropertiesInfo(null);
        // With connector mapped to a, ${connector>.} becomes "a.", so the key is
        // zone.src.web.connector.a.port.
        properties.set("${_}web.connector.${connector>.}port", "1", ImmutableMap.of("connector", "a"));
        // With no substitutes map, ${connector>.} becomes nothing and the key is
        // zone.src.web.connector.port, so the two values sit under different keys.
        properties.set("${_}web.connector.${connector>.}port", "2");
        assertEquals("1", properties.get("zone.src.web.connector.a.port"));
        assertEquals("2", properties.get("zone.src.web.connector.port"));
        // A map without a connector entry drops the placeholder just as a null map does, so this
        // reaches the plain key and its value 2.
        assertEquals("2", properties.get("${_}web.connector.${connector>.}port", ImmutableMap.of("other", "b")));
    }

    @Test
    void valuesComeFromTheObjectThenItsParentThenSystemProperties() {
        final PropertiesInfo parent = new PropertiesInfo(null);
        final PropertiesInfo child = new PropertiesInfo(parent);
        // System properties are the last fallback; this one is cleared in finally so it cannot
        // leak into other tests in the same JVM.
        System.setProperty("zone.src.test.key", "system");
        try {
            assertEquals("system", child.get("${_}test.key"));
            parent.set("${_}test.key", "parent");
            assertEquals("parent", child.get("${_}test.key"));
            // A value set on the child hides the parent's only for lookups through the child, as
            // the next assertion shows.
            child.set("${_}test.key", "child");
            assertEquals("child", child.get("${_}test.key"));
            assertEquals("parent", parent.get("${_}test.key"));
        } finally {
            System.clearProperty("zone.src.test.key");
        }
    }

    @Test
    void configFileIsTheRunTypeFileElseThePlainOneElseNull() throws Exception {
        final File dir = TestSupport.tempDir();
        // The folder from tempDir holds only a.txt, so neither app-testing.xml nor app.xml exists
        // and the result is null.
        assertNull(ApplicationProperties.getConfigFile(dir, "app", "testing", ".xml"));
        final File plain = new File(dir, "app.xml");
        plain.createNewFile();
        assertEquals(plain, ApplicationProperties.getConfigFile(dir, "app", "testing", ".xml"));
        final File testing = new File(dir, "app-testing.xml");
        testing.createNewFile();
        assertEquals(testing, ApplicationProperties.getConfigFile(dir, "app", "testing", ".xml"));
    }
}
