/*
 * Checks DeviceDetector lookups against the device database file named by devicedb.file, after
 * adding entries through DeviceDBEnhancer. Adding entries writes to that file, so each test
 * snapshots its bytes before running and writes them back afterwards. Later tests and runs
 * therefore start from the same database.
 */
package com.solvavo.middleware.detection;

import static org.junit.Assert.assertEquals;

import com.solvavo.middleware.devicedb.DeviceDBEnhancer;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DeviceDetectorTest {

	private final Path file = Paths.get(ConfigUtility.getProperty("devicedb.file"));

	private byte[] before;

	@Before
	public void keepDeviceDB() throws Exception {
		before = Files.readAllBytes(file);
	}

	@After
	public void restoreDeviceDB() throws Exception {
		Files.write(file, before);
	}

	@Test
	public void aStoredAgentGivesItsIdAndAnUnknownOneKonydeviceid() throws Exception {
		DeviceDBEnhancer.getInstance().enterNewDevice("ChartTest/1.0 Profile/MIDP-2.0", "chartdevice7");
		DeviceDetector detector = DeviceDetector.getInstance();
		// The boolean sets the result for an unknown agent: true gives an empty string and false
		// gives konydeviceid. A stored agent gives its ID either way.
		assertEquals("chartdevice7", detector.getDeviceID("ChartTest/1.0 Profile/MIDP-2.0", true));
		assertEquals("chartdevice7", detector.getDeviceID("ChartTest/1.0 Profile/MIDP-2.0", false));
		assertEquals("", detector.getDeviceID("ChartTest/2.0 unknown", true));
		assertEquals("konydeviceid", detector.getDeviceID("ChartTest/2.0 unknown", false));
	}

	@Test
	public void aNearMatchFindsAStoredPrefixAndEntersTheAgent() throws Exception {
		DeviceDBEnhancer.getInstance().enterNewDevice("ChartTest/3.0", "chartdevice8");
		DeviceDetector detector = DeviceDetector.getInstance();
		// The agent begins with the stored ChartTest/3.0, so the lookup finds chartdevice8 with
		// either flag.
		assertEquals("chartdevice8", detector.getDeviceID("ChartTest/3.0 Profile/MIDP-2.0", false));
		assertEquals("chartdevice8", detector.getDeviceID("ChartTest/3.0 Profile/MIDP-2.0", true));
	}
}
