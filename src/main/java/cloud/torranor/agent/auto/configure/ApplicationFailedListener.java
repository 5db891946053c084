package cloud.torranor.agent.auto.configure;

import cloud.torranor.agent.LogUtil;

import java.util.SortedMap;
import java.util.TreeMap;

import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.context.ApplicationListener;

public class ApplicationFailedListener implements
		ApplicationListener<ApplicationFailedEvent> {

	@Override
	public void onApplicationEvent(final ApplicationFailedEvent event) {
		LogUtil.info("ApplicationFailedListener.onApplicationReadyEvent...");
		LogUtil.info("Start erasing credential in environment variable");
		// Iterates over a sorted copy because setEnv edits the map behind System.getenv(). Only
		// variables named "<recorded service name>.<field>..." are removed, so unrelated names
		// that merely share that prefix stay.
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
