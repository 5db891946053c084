/*
 * Starts small Spring contexts without a web server and checks what the config agent leaves
 * behind. App records the resolved my_db.host_name property and a copy of the environment during
 * start-up, while FailingApp records the environment and then throws. Each test compares these
 * static snapshots with System.getenv after the run returns or fails. The tests expect credentials
 * to be visible during start-up, gone afterwards, and unrelated variables to stay.
 */
package cloud.torranor.agent.auto.configure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.annotation.Configuration;

class ConfigAgentApplicationTest {

	static String hostName;

	static Map<String, String> startUpEnv;

	@Configuration
	static class App {
		App(@Value("${my_db.host_name}") String value) {
			hostName = value;
			// The environment is copied because the live one is expected to lose the credential
			// variables once start-up ends.
			startUpEnv = new HashMap<>(System.getenv());
		}
	}

	@Configuration
	static class FailingApp {
		FailingApp() {
			startUpEnv = new HashMap<>(System.getenv());
			throw new IllegalStateException("start-up fails");
		}
	}

	static void run(Class<?> app) {
		SpringApplication application = new SpringApplication(app);
		application.setWebApplicationType(WebApplicationType.NONE);
		application.run();
	}

	@Test
	void localStartSetsCredentialsAndEnvironmentThenErasesOnlyTheCredentials() {
		// my_dbx begins with my_db but not with my_db., so it must survive the erasure of the
		// credential variables.
		ConfigAgentAutoConfiguration.setEnv("my_dbx", "unrelated");
		run(App.class);

		assertEquals("db.local", hostName);
		assertEquals("test", startUpEnv.get("APP_MODE"));
		assertEquals("redis://override", startUpEnv.get("Cache.uri"));
		assertNull(System.getenv("my_db.host_name"));
		assertEquals("unrelated", System.getenv("my_dbx"));
	}

	@Test
	void cloudStartTakesCredentialsFromVcapServicesThenErasesThem() {
		// The instance name my db and the key Host Name are expected to surface together as the
		// property my_db.host_name.
		ConfigAgentAutoConfiguration.setEnv("VCAP_SERVICES",
				"{\"pg\": [{\"name\": \"my db\", \"credentials\": {\"Host Name\": \"db.cloud\"}}]}");
		try {
			run(App.class);
		} finally {
			// This is reset in finally so that later tests do not start with this VCAP_SERVICES
			// value.
			ConfigAgentAutoConfiguration.setEnv("VCAP_SERVICES", null);
		}

		assertEquals("db.cloud", hostName);
		assertNull(System.getenv("my_db.host_name"));
	}

	@Test
	void failedStartErasesOnlyTheCredentials() {
		ConfigAgentAutoConfiguration.setEnv("my_dbx", "unrelated");
		assertThrows(BeanCreationException.class, () -> run(FailingApp.class));

		// The credentials were present while the bean was built, even though the context then
		// failed.
		assertEquals("db.local", startUpEnv.get("my_db.host_name"));
		assertNull(System.getenv("my_db.host_name"));
		assertEquals("unrelated", System.getenv("my_dbx"));
	}

	@Test
	void flattensCredentialsIntoDottedVariables() {
		run(App.class);

		// Array elements are expected to gain their index as a segment, as in ports.0 and ports.1,
		// and the user value a\b"c to arrive unescaped.
		assertEquals(Map.of("my_db.host_name", "db.local", "my_db.ports.0", "1", "my_db.ports.1", "2",
				"my_db.user", "a\\b\"c", "Cache.port", "6379", "Cache.uri", "redis://override"),
				startUpEnv.entrySet().stream()
						.filter(e -> e.getKey().startsWith("my_db.") || e.getKey().startsWith("Cache."))
						.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
	}
}
