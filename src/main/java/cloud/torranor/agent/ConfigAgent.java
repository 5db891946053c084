package cloud.torranor.agent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Loads the service credentials bound to the app, from VCAP_SERVICES on the
 * cloud platform or from the local files named in the local config paths.
 */
public class ConfigAgent {

	private static final String VCAP_SERVICES = "VCAP_SERVICES";

	private static Map<String, JsonObject> credMap = new HashMap<String, JsonObject>();

	private static Map<String, String> envMap = new HashMap<String, String>();

	public static String getRunningEnvironment() {
		return System.getenv(VCAP_SERVICES) != null ? "cloud" : "local";
	}

	/**
	 * Fills the credentials map (service instance name -> credentials) and the
	 * environment map anew. A file that cannot be read or parsed is skipped.
	 */
	public static void loadConfig(Map<String, Object> localConfig) {
		credMap = new HashMap<String, JsonObject>();
		envMap = new HashMap<String, String>();

		Object servicesPath = localConfig.get(Constants.LOCAL_PATH_SERVICE);
		try {
			// {"<label>": [{"name": "<instance name>", "credentials": {...}}, ...], ...}
			for (Entry<String, JsonElement> label : parse(servicesPath,
					System.getenv(VCAP_SERVICES)).entrySet()) {
				for (JsonElement instance : label.getValue().getAsJsonArray()) {
					JsonObject serviceInstance = instance.getAsJsonObject();
					credMap.put(serviceInstance.get("name").getAsString(),
							serviceInstance.getAsJsonObject("credentials"));
				}
			}
		} catch (IOException | RuntimeException e) {
			credMap.clear();
			LogUtil.error("Cannot load services from "
					+ (servicesPath != null ? servicesPath : VCAP_SERVICES), e);
		}

		Object environmentPath = localConfig.get(Constants.LOCAL_PATH_ENV);
		try {
			for (Entry<String, JsonElement> variable : parse(environmentPath,
					null).entrySet()) {
				envMap.put(variable.getKey(), variable.getValue().getAsString());
			}
		} catch (IOException | RuntimeException e) {
			envMap.clear();
			LogUtil.error("Cannot load environment from " + environmentPath, e);
		}
	}

	// The JSON object in the file at path when one is given, else in text.
	private static JsonObject parse(Object path, String text)
			throws IOException {
		if (path != null) {
			text = Files.readString(Path.of((String) path));
		}
		return text == null ? new JsonObject()
				: JsonParser.parseString(text).getAsJsonObject();
	}

	public static Map<String, JsonObject> __getCredMap() {
		return credMap;
	}

	public static Map<String, String> __getEnvMap() {
		return envMap;
	}
}
