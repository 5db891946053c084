package cloud.torranor.agent.auto.configure;

import cloud.torranor.agent.LogUtil;

import java.util.SortedMap;
import java.util.TreeMap;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;

public class PostConfigAgentListener implements
		ApplicationListener<ApplicationReadyEvent> {

	@Override
	public void onApplicationEvent(final ApplicationReadyEvent event) {
		LogUtil.info("PostConfigAgentListener.onApplicationReadyEvent...");
		LogUtil.info("Start erasing credential in environment variable");
		// A sorted copy is walked because setEnv mutates the live environment map. Only variables
		// named "<recorded service name>.<field>...", as set at start-up, are erased.
		SortedMap<String, String> sortedEnvMap = new TreeMap<String, String>(
				System.getenv());
		for (final String key : sortedEnvMap.keySet()) {
			for (String serIntName : ConfigAgentAutoConfiguration.listOfSerIntName) {
				if (key.startsWith(serIntName + ".")) {
					ConfigAgentAutoConfiguration.setEnv(key, null);
				}
			}
		}
		LogUtil.info("End erasing credential in environment variable");
	}

}
