/*
 * Key names under which the local config map gives the environment, services and static paths.
 */
package cloud.torranor.agent;

/**
 * Keys of META-INF/config-agent-local-config-paths.json
 */
public class Constants {

	public static final String LOCAL_PATH_ENV = "environment";

	public static final String LOCAL_PATH_SERVICE = "services";

	public static final String LOCAL_PATH_STATIC = "static";
}
