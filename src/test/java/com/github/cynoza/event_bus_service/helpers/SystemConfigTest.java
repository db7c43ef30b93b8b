/*
 * Checks SystemConfig lookups: a system property overrides the Properties passed in, keys match
 * regardless of case, integers are parsed, and absent keys give empty.
 */
package com.github.cynoza.event_bus_service.helpers;

import org.junit.jupiter.api.Test;

import java.util.Optional;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class SystemConfigTest {

    @Test
    void systemPropertyWinsAndLookupsIgnoreCase() {
        Properties props = new Properties();
        props.setProperty("EventBus.Test.Key", "from-constructor");
        props.setProperty("eventbus.test.prefetch", "25");
        // Same key as the constructor entry but in another case, so the result below shows both
        // the override and case-blind matching.
        System.setProperty("eventbus.test.key", "from-system");
        try {
            SystemConfig config = new SystemConfig(props);
            assertEquals(Optional.of("from-system"), config.get("EVENTBUS.TEST.KEY"));
            assertEquals(Optional.of(25), config.getInt("EventBus.Test.Prefetch"));
            assertEquals(Optional.empty(), config.get("eventbus.test.absent"));
            assertEquals(Optional.empty(), config.getInt("eventbus.test.absent"));
        } finally {
            // Cleared so the property does not reach later tests in this JVM.
            System.clearProperty("eventbus.test.key");
        }
    }
}
