package com.github.cynoza.event_bus_service.helpers;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * System config class will load from multiple sources; later sources override earlier ones.
 * <ul>
 *     <li>lowercase property passed to constructor</li>
 *     <li>environment variable - underscores will be converted to dots, case will be flattened</li>
 *     <li>lowercase Java System property value</li>
 * </ul>
 */
public class SystemConfig {

    /**
     * Filled once in the constructor; later System.setProperty calls or environment changes are
     * not seen.
     */
    private Map<String, String> properties = new HashMap<>();

    public SystemConfig(Properties properties) {
        // Keys are stored lower-case, later puts override earlier ones
        properties.stringPropertyNames().forEach(propName -> this.properties.put(propName.toLowerCase(), properties.getProperty(propName)));
        // Also turns '_' into '.', so DB_HOST overrides a passed db.host.
        System.getenv().forEach((key, value) -> this.properties.put(key.toLowerCase().replace("_", "."), value));
        // Applied last, so a -D system property wins over both other sources.
        System.getProperties().stringPropertyNames().forEach(prop -> this.properties.put(prop.toLowerCase(), System.getProperty(prop)));
    }

    /**
     * Constructor will load config only from environment variables and Java system properties.
     */
    public SystemConfig() {
        this(new Properties());
    }

    public Optional<String> get(String propertyName) {
        // Case-insensitive, but '_' in the name is not converted: get("db_host") misses the
        // variable DB_HOST.
        return Optional.ofNullable(this.properties.get(propertyName.toLowerCase()));
    }

    public Optional<Integer> getInt(String propertyName) {
        if (this.properties.get(propertyName.toLowerCase()) != null) {
            // A non-numeric value throws NumberFormatException rather than returning empty.
            return Optional.of(Integer.parseInt(this.properties.get(propertyName.toLowerCase())));
        } else {
            return Optional.empty();
        }
    }

    public Map<String, String> getAll() {
        // Copy, so callers cannot change the loaded configuration.
        return ImmutableMap.copyOf(this.properties);
    }

}
