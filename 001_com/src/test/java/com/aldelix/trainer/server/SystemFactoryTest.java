package com.aldelix.trainer.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldelix.util.iSystem;

import org.junit.jupiter.api.Test;

class SystemFactoryTest {

	@Test
	void picksTheLinuxSystemHere() {
		iSystem system = SystemFactory.getInstance().getSystem();
		assertInstanceOf(LinuxSystem.class, system);
		assertTrue(system.isLinux());
		assertFalse(system.isWindows() || system.isOSX() || system.isSolaris());
	}

	@Test
	void linuxSystemReportsMeasuredValues() throws Exception {
		iSystem system = new LinuxSystem();
		int load = system.getLoad(); // since boot: the machine has been busy some of the time
		assertTrue(load > 0 && load <= 100, "load " + load);
		int steal = system.getStealPercent();
		assertTrue(steal >= 0 && steal <= 100, "steal " + steal);
		int disk = system.getDiskUtilization();
		assertTrue(disk >= -1 && disk <= 100, "disk " + disk);
		assertEquals("Linux", system.executeAndRead("uname -s").trim());
	}
}
