/*
 * Routes info and error messages through one Commons Logging log named after this class, so
 * callers need no logger of their own.
 */
package cloud.torranor.agent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogUtil {

	private static final Log LOG = LogFactory.getLog(LogUtil.class);

	public static void info(String message) {
		LOG.info(message);
	}

	public static void error(String message, Throwable throwable) {
		LOG.error(message, throwable);
	}
}
