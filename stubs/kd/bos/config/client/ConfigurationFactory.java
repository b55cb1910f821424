// Stand-in for the platform's configuration client: the global configuration is the JVM's system properties.
package kd.bos.config.client;

import java.util.Properties;

public class ConfigurationFactory {

	public static Properties getGlobalConfiguration() {
		return System.getProperties();
	}
}
