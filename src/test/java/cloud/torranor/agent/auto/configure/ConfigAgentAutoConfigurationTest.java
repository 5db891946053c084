/*
 * Checks ConfigAgent's maps directly. Building the auto-configuration is expected to fill the
 * credentials, keyed by instance name, and the environment from the local files. An unreadable
 * services path is expected to leave the credentials empty and log its path.
 */
package cloud.torranor.agent.auto.configure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.torranor.agent.ConfigAgent;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class ConfigAgentAutoConfigurationTest {

	@Test
	void loadsLocalServicesAndEnvironment() {
		new ConfigAgentAutoConfiguration();

		assertEquals("db.local", ConfigAgent.__getCredMap().get("my db").get("Host Name").getAsString());
		assertEquals("redis://localhost", ConfigAgent.__getCredMap().get("Cache").get("uri").getAsString());
		assertEquals(Map.of("APP_MODE", "test", "Cache.uri", "redis://override"), ConfigAgent.__getEnvMap());
	}

	@Test
	void reportsAndSkipsAServicesFileThatCannotBeRead(CapturedOutput output) {
		// Files.readString throws for the missing path, and the catch clears the credentials and
		// logs the message checked below.
		ConfigAgent.loadConfig(Map.of("services", "missing/services.json"));

		assertTrue(ConfigAgent.__getCredMap().isEmpty());
		assertTrue(output.toString().contains("Cannot load services from missing/services.json"));
	}
}
