package com.lorlara.eventsbus.api.client.util.kafka;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/****************************************************************************************
 * Helper class that reads properties form kafka_default.properties and kafka.properties
 * kafka.properties can override any properties from kafka_default.properties and 
 *  can contain any custom Kafka configuration like consumer or producer properties 
 *  (for Async producer etc).
 * All other configurations are "code level configurations" and they are 
 *  loaded from kafka_default.properties
 *****************************************************************************************/
public class KafkaProperties {
	private final static Logger logger = LoggerFactory.getLogger(KafkaProperties.class);
	private Properties props;

	public Properties getProps() {
		return props;
	}

	public KafkaProperties() throws IOException {
		InputStream defaultStream = null;
		InputStream customStream = null;

		try {
			props = new Properties();
			String defaultPropFile = "kafka_default.properties";
			String customPropFile = "kafka.properties";

			defaultStream = getClass().getClassLoader().getResourceAsStream(
					defaultPropFile);
			if (defaultStream != null) {
				logger.info("Loading default kafka properties");
				// load a properties file from class path
				props.load(defaultStream);
				// now override default with custom kafka.properties, if any
				customStream = getClass().getClassLoader()
						.getResourceAsStream(customPropFile);
				if (customStream != null) {
					logger.info("kafka.properties file found, adding those properties");
					props.load(customStream);
				}
			}
			// The ZOOKEEPER_HOSTS_LIST value can name an environment variable,
			// for example: "${ZOOKEEPERHOST1}"
			//Read the environment variable name from ZOOKEEPER_HOSTS_LIST property
			if (props.getProperty("ZOOKEEPER_HOSTS_LIST") != null) {
				Pattern envVarPattern = Pattern.compile("\\$\\{(\\w+)\\}");
				props.setProperty(
						"ZOOKEEPER_HOSTS_LIST",
						getConfigValueFromEnv(envVarPattern,
								props.getProperty("ZOOKEEPER_HOSTS_LIST")));
				logger.info("Set ZOOKEEPER_HOSTS_LIST to {} from environment",
						props.getProperty("ZOOKEEPER_HOSTS_LIST"));
			}
		} catch (IOException e) {
			logger.error("Error reading properties file");
			throw e;
		} finally {
			if (defaultStream != null) {
				try {
					defaultStream.close();
				} catch (IOException e) {
					logger.error("Error closing defaultStream" + e.getMessage());
					throw e;
				}
			}
			if (customStream != null) {
				try {
					customStream.close();
				} catch (IOException e) {
					logger.error("Error closing customStream" + e.getMessage());
					throw e;
				}
			}
		}
	}

	// Check env var values. If not found, check system properties
	// and if none found, return empty
	private String getPropertyValue(String prop) {
		String val = System.getenv(prop);
		if (val == null) {
			val = System.getProperty(prop);
		}
		if (val == null) {
			return "";
		} else {
			return val;
		}
	}

	// Convert environment variable values specified in the kafka configuration file
	// with the actual values from Env variables
	private String getConfigValueFromEnv(Pattern envVarPattern, String value) {
		if (value == null || value.isEmpty()) {
			return value;
		}
		Matcher m = envVarPattern.matcher(value);
		if (m.matches()) {
			logger.info("Found user env var {}", m.group(1));
			value = m.replaceAll(getPropertyValue(m.group(1)));
		}
		return value;
	}
}
