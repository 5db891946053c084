/*
 * Loads the agent configuration when Spring creates this class and then copies each service
 * instance's credentials into the running process's environment variables. In the "local"
 * environment the constructor first reads config paths from a classpath JSON resource and passes
 * them to ConfigAgent.loadConfig. Spring then calls postProcessEnvironment, which flattens each
 * credential JSON tree into dotted variable names and writes them with reflective setEnv calls.
 * The service names it records in the static listOfSerIntName are what the listeners later read to
 * erase those same variables.
 */
package cloud.torranor.agent.auto.configure;

import cloud.torranor.agent.ConfigAgent;
import cloud.torranor.agent.Constants;
import cloud.torranor.agent.LogUtil;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * The configuration applies only when ConfigAgent is on the classpath.
 */
@Configuration
@ConditionalOnClass({ ConfigAgent.class })
public class ConfigAgentAutoConfiguration implements EnvironmentPostProcessor {

	public static String serviceIntancesName;

	// Shared mutable list of service instance names, with spaces turned into underscores, each
	// added once by setEnvironmentVariables and read by the listeners to pick which variables to
	// erase.
	public static List<String> listOfSerIntName = new ArrayList<String>();

	/**
	 * Constructor of the class, it loads the agent configuration, reading the
	 * local config paths from a resource file when running locally.
	 */
	public ConfigAgentAutoConfiguration() {
		LogUtil.info("******** Start up Config Agent AutoConfigurations");

		JsonElement environmentPath = null;
		JsonElement servicesPath = null;
		JsonElement staticPaths = null;

		Map<String, Object> localConfigMap = new HashMap<String, Object>();
		// Outside "local" the map stays empty, so loadConfig receives no local paths.
		if (ConfigAgent.getRunningEnvironment().equals("local")) {

			InputStream localConfigJsonIs = this.getClass().getClassLoader()
					.getResourceAsStream(
							"META-INF/config-agent-local-config-paths.json");

			JsonElement localConfigJson = null;

			// A missing resource leaves all three paths null, so nothing is put into
			// localConfigMap.
			if (localConfigJsonIs != null) {
				LogUtil.info("******** Found META-INF/config-agent-local-config-paths.json, parsing local config paths");
				try (InputStreamReader localConfigJsonReader = new InputStreamReader(
						localConfigJsonIs)) {
					localConfigJson = new JsonParser().parse(localConfigJsonReader);
				} catch (IOException e) {
					// The read or close failure is rethrown unchecked, so construction fails.
					throw new UncheckedIOException(e);
				}
				environmentPath = localConfigJson.getAsJsonObject().get(
						Constants.LOCAL_PATH_ENV);
				servicesPath = localConfigJson.getAsJsonObject().get(
						Constants.LOCAL_PATH_SERVICE);
				staticPaths = localConfigJson.getAsJsonObject().get(
						Constants.LOCAL_PATH_STATIC);
			} else {
				LogUtil.info("******** CANNOT find META-INF/config-agent-local-config-paths.json, skip local config loading");
			}

			// Each path is added only when its key exists in the JSON; getAsString expects a
			// primitive value there.
			if (environmentPath != null) {
				localConfigMap.put(Constants.LOCAL_PATH_ENV, environmentPath.getAsString());
				LogUtil.info("******** environmentPath = " + environmentPath);
			}

			if (servicesPath != null) {
				localConfigMap.put(Constants.LOCAL_PATH_SERVICE, servicesPath.getAsString());
				LogUtil.info("******** servicesPath = " + servicesPath);
			}

			if (staticPaths != null) {

				Gson gson = new Gson();
				// The anonymous TypeToken subclass keeps the generic type, so Gson builds a
				// Map<String, String>, e.g. {"a":"/x"} gives key a with path /x.
				Type type = new TypeToken<Map<String, String>>() {
				}.getType();
				Map<String, String> staticPathMap = gson.fromJson(staticPaths,
						type);

				for (String key : staticPathMap.keySet()) {
					LogUtil.info("******** staticPathMap key = " + key
							+ ", path = " + staticPathMap.get(key));
				}

				// Static paths go in as a whole map, unlike the environment and service paths,
				// which are single strings.
				localConfigMap.put(Constants.LOCAL_PATH_STATIC, staticPathMap);

			}
		}
		// Runs in every environment, with an empty map when not local.
		ConfigAgent.loadConfig(localConfigMap);
	}

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment,
			SpringApplication application) {
		setEnvironmentVariables();
	}

	/**
	 * This method sets the environment variables that needs to be set
	 */
	private void setEnvironmentVariables() {

		Map<String, JsonObject> credMap = ConfigAgent.__getCredMap();

		Map<String, String> flattenedCredMap = new HashMap<String, String>();

		for (Map.Entry<String, JsonObject> serviceInstance : credMap.entrySet()) {

			// E.g. a service named "my db" gives the prefix "my_db".
			String serIntName = serviceInstance.getKey().replace(' ', '_');
			flattenCredMap(serIntName, serviceInstance.getValue(),
					flattenedCredMap);

			// The contains check keeps names unique if this runs more than once.
			if (!listOfSerIntName.contains(serIntName)) {
				listOfSerIntName.add(serIntName);
			}
		}

		// Credentials are applied first; in local runs the env map is applied after them, so a key
		// present in both ends with the env map's value.
		setEnv(flattenedCredMap);

		if (ConfigAgent.getRunningEnvironment().equals("local")) {
			setEnv(ConfigAgent.__getEnvMap());
		}
	}

	private void flattenCredMap(String prefix, JsonElement credential,
			Map<String, String> result) {

		// Primitives are the leaves; a JSON null matches none of the three branches and is
		// skipped.
		if (credential.isJsonPrimitive()) {
			try {
				result.put(prefix, credential.toString());

				// toString gives the JSON text, so a string comes out quoted and escaped. A string
				// is replaced by its raw, unescaped value. Numbers and booleans keep their text,
				// e.g. 5432.
				if (credential.getAsJsonPrimitive().isString())
					result.put(prefix, credential.getAsString());
			} catch (Exception e) {
				// do nothing
			}
		} else if (credential.isJsonObject()) {
			// Field names are lowercased with spaces as underscores, while the service prefix
			// keeps its case. E.g. prefix "my_db" with {"Host Name":"h","ports":[5432]} yields
			// "my_db.host_name"=h and "my_db.ports.0"=5432.
			Iterator<Entry<String, JsonElement>> fields = credential
					.getAsJsonObject().entrySet().iterator();

			while (fields.hasNext()) {
				Entry<String, JsonElement> entry = fields.next();

				String fieldName = entry.getKey().toLowerCase()
						.replace(' ', '_');
				flattenCredMap(prefix + "." + fieldName, entry.getValue(),
						result);
			}

		} else if (credential.isJsonArray()) {

			// Array elements are keyed by their zero-based index.
			for (int n = 0; n < credential.getAsJsonArray().size(); n++) {

				flattenCredMap(prefix + "." + n, credential.getAsJsonArray().get(n),
						result);
			}
		}
	}

	// A null value removes the variable, otherwise it is set. The JDK's internal
	// ProcessEnvironment maps are edited by reflection: theEnvironment first, then
	// theCaseInsensitiveEnvironment.
	@SuppressWarnings("unchecked")
	public static <K, V> void setEnv(String key, String value) {
		try {
			Class<?> processEnvironmentClass = Class
					.forName("java.lang.ProcessEnvironment");
			Field theEnvironmentField = processEnvironmentClass
					.getDeclaredField("theEnvironment");
			boolean environmentAccessibility = theEnvironmentField
					.isAccessible();
			theEnvironmentField.setAccessible(true);
			Map<K, V> env = (Map<K, V>) theEnvironmentField.get(null);
			// On Windows theEnvironment holds plain strings; elsewhere keys and values must be
			// wrapped through the Variable and Value valueOf methods before use.
			if (SystemUtils.IS_OS_WINDOWS) {
				if (value == null) {
					env.remove(key);
				} else {
					// Force the environment to update for this key
					env.put((K) key, (V) value);
				}
			} else {
				Class<K> variableClass = (Class<K>) Class
						.forName("java.lang.ProcessEnvironment$Variable");
				Method convertToVariable = variableClass.getMethod("valueOf",
						String.class);
				boolean conversionVariableAccessibility = convertToVariable
						.isAccessible();
				convertToVariable.setAccessible(true);

				Class<V> valueClass = (Class<V>) Class
						.forName("java.lang.ProcessEnvironment$Value");
				Method convertToValue = valueClass.getMethod("valueOf",
						String.class);
				boolean conversionValueAccessibility = convertToValue
						.isAccessible();
				convertToValue.setAccessible(true);
				// Removal looks up the wrapped Variable form of the key, since the map holds
				// wrapped keys.
				if (value == null) {
					env.remove(convertToVariable.invoke(null, key));
				} else {
					// Force the environment to update for this key
					env.put((K) convertToVariable.invoke(null, key),
							(V) convertToValue.invoke(null, value));
					// Reset accessibility
					convertToValue
							.setAccessible(conversionValueAccessibility);
					convertToVariable
							.setAccessible(conversionVariableAccessibility);
				}
			}
			// Reset accessibility
			theEnvironmentField.setAccessible(environmentAccessibility);

			// Get the case insensitive environment
			Field theCaseInsensitiveEnvironmentField = processEnvironmentClass
					.getDeclaredField("theCaseInsensitiveEnvironment");
			// If theCaseInsensitiveEnvironment field does not exist, NoSuchFieldException reaches
			// the fallback below, with theEnvironment already updated.
			boolean insensitiveAccessibility = theCaseInsensitiveEnvironmentField
					.isAccessible();
			theCaseInsensitiveEnvironmentField.setAccessible(true);
			Map<String, String> cienv = (Map<String, String>) theCaseInsensitiveEnvironmentField
					.get(null);
			if (value == null) {
				// Remove ignore case
				cienv.remove(key);
			} else {
				// Put ignore case
				cienv.put(key, value);
			}
			// Reset accessibility
			theCaseInsensitiveEnvironmentField.setAccessible(insensitiveAccessibility);

		} catch (final ClassNotFoundException | NoSuchMethodException
				| IllegalAccessException | InvocationTargetException e) {
			// Reflection failures other than a missing field become an IllegalStateException
			// naming the key.
			throw new IllegalStateException(
					"Failed setting environment variable <" + key + ">", e);
		} catch (final NoSuchFieldException e) {
			// a ProcessEnvironment field is missing, update the map behind System.getenv()
			try {
				// System.getenv returns an unmodifiable view; its private field m in
				// Collections$UnmodifiableMap holds the underlying map, which is edited directly.
				final Map<String, String> env = System.getenv();
				final Class[] classes = Collections.class.getDeclaredClasses();
				for (final Class cl : classes) {
					if ("java.util.Collections$UnmodifiableMap".equals(cl
							.getName())) {
						final Field field = cl.getDeclaredField("m");
						boolean fieldAccessibility = field.isAccessible();
						field.setAccessible(true);
						final Map<String, String> map = (Map<String, String>) field
								.get(env);
						if (value == null) {
							map.remove(key);
						} else {
							map.put(key, value);
						}
						field.setAccessible(fieldAccessibility);
					}
				}
			} catch (Exception e1) {
				// Fallback failures are only logged, so the variable can stay unchanged without
				// any exception reaching the caller.
				LogUtil.error("Error setting environment variable", e1);
			}
		}
	}

	/**
	 * Sets the new environment variables and value on the field
	 * 
	 * @param newenv
	 */
	protected static void setEnv(Map<String, String> newenv) {
		// Each entry is applied separately, so a null value in the map removes that variable.
		for (final String key : newenv.keySet()) {
			setEnv(key, newenv.get(key));
		}
	}

	/**
	 * Displays the environment variables and values
	 */
	protected static void displayEnv() {
		// A sorted copy makes the log list the variables in key order.
		SortedMap<String, String> sortedEnvMap = new TreeMap<String, String>(
				System.getenv());
		for (final String key : sortedEnvMap.keySet()) {
			LogUtil.info("Display Env [" + key + "] " + sortedEnvMap.get(key));
		}

	}
}
