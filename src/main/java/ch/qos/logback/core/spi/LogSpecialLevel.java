package ch.qos.logback.core.spi;

import ch.qos.logback.classic.Level;

import java.io.StringReader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

public class LogSpecialLevel {
    private static final String logspecialconfigkey = "log.special.level.config";
    private static Log log = LogFactory.getLog(LogSpecialLevel.class.getName());
    /**
     * Maps each tag field to its values, and each value to the level it forces.
     */
    private static volatile Map<String, Map<String, Level>> levelMaps = new ConcurrentHashMap<>();

    static {
        ConfigurationUtil.observeChange(LogSpecialLevel.logspecialconfigkey, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // The new value comes from the system property, not from the listener arguments.
                String specialConfig = System.getProperty(logspecialconfigkey);
                parseConfig(specialConfig);
            }

        });
        String specialConfig = System.getProperty(logspecialconfigkey);
        parseConfig(specialConfig);
    }

    /**
     * taginfo must not be null when any config is loaded. The first field found in taginfo whose
     * value has a configured level decides the result.
     */
    public static Level getLevel(Map<String, String> taginfo) {
        if (levelMaps.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, Map<String, Level>> entry : levelMaps.entrySet()) {
            String curVal = taginfo.get(entry.getKey());
            if (curVal != null) {
                Map<String, Level> valueLevelMap = entry.getValue();
                // If the value has no entry, the next field is tried.
                Level level = valueLevelMap.get(curVal);
                if (level != null) {
                    return level;
                }
            }
        }
        return null;
    }

    /**
     * format: user.debug=test1,test2,test3
     * userid.debug=1212112,12121211
     */
    private static void parseConfig(String specialConfig) {
        // Parsed into a new map that replaces the old one at the end, so readers never see a
        // partial config.
        Map<String, Map<String, Level>> newLevelMaps = new ConcurrentHashMap<>();
        try {
            if (specialConfig == null || specialConfig.length() == 0) {
                return;
            }
            Properties prop = new Properties();
            prop.load(new StringReader(specialConfig));
            for (String key : prop.stringPropertyNames()) {
                // A key without a dot is logged and skipped.
                String[] keys = key.split("\\.");
                if (keys.length < 2) {
                    log.error("special level key without a level: " + key);
                    continue;
                }
                String field = keys[0];
                String level = keys[1];
                String[] values = prop.getProperty(key).split(",|;");
                Map<String, Level> valueMap = newLevelMaps.computeIfAbsent(field, (k) -> new ConcurrentHashMap<>());
                for (String value : values) {
                    // Level.toLevel turns an unknown level name into DEBUG.
                    valueMap.put(value, Level.toLevel(level));
                }
            }
        } catch (Exception e) {
            log.error(e);
        } finally {
            levelMaps = newLevelMaps;
        }
    }
}
