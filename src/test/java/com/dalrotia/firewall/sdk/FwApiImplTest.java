/*
 * Checks the shell scripts that FwApi passes to su, and what it returns when that shell fails or
 * the kernel modules are absent. Each test calls FwApi and then reads back only the newest script
 * through lastScript. Wi-Fi and mobile UIDs must be rejected only on their own interface families.
 * Empty lists must produce only the chain reset. A denied shell must make applyIptablesRules
 * return false. Module setup must run a shell only once the module files exist in the app's files
 * folder.
 */
package com.dalrotia.firewall.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrotia.netfilter.AppTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The scripts FwApiImpl gives the root shell, and its failure paths. */
public class FwApiImplTest extends AppTestBase {

	private final FwApi api = FwApi.getAPI();

	/**
	 * Cuts the shell transcript at its last "### su" marker, so a test sees only the script from
	 * its own most recent call and not earlier ones. With no marker, lastIndexOf gives -1 and
	 * substring throws.
	 */
	private String lastScript() throws Exception {
		String all = suScripts();
		return all.substring(all.lastIndexOf("### su"));
	}

	@Test
	public void wifiUidsGoOnTheWifiInterfacesAndMobileUidsOnTheMobileOnes() throws Exception {
		assertTrue(api.applyIptablesRules(app, Arrays.asList(10001), Arrays.asList(10002, 10003)));
		String script = lastScript();
		// The first list is the Wi-Fi list: UID 10001 must be rejected on all three Wi-Fi
		// patterns, and the mobile UID 10002 must appear on none of them.
		for (String itf : new String[] { "tiwlan+", "wlan+", "eth+" }) {
			assertTrue(script.contains("-o " + itf + " -m owner --uid-owner 10001 -j REJECT"));
			assertFalse(script.contains("-o " + itf + " -m owner --uid-owner 10002"));
		}
		for (String itf : new String[] { "rmnet+", "pdp+", "ppp+" }) {
			assertTrue(script.contains("-o " + itf + " -m owner --uid-owner 10002 -j REJECT"));
			assertTrue(script.contains("-o " + itf + " -m owner --uid-owner 10003 -j REJECT"));
			assertFalse(script.contains("-o " + itf + " -m owner --uid-owner 10001"));
		}
		// No line of the script may start with a bare "iptables " command.
		assertFalse(script.contains("\niptables "));
	}

	@Test
	public void emptyListsOnlyResetTheChain() throws Exception {
		assertTrue(api.applyIptablesRules(app, Collections.<Integer>emptyList(), Collections.<Integer>emptyList()));
		String script = lastScript();
		// Even with nothing to block, the script flushes the dalrotia chain and links it first in
		// OUTPUT. No REJECT rule follows.
		assertTrue(script.contains(" -F dalrotia"));
		assertTrue(script.contains(" -I OUTPUT 1 -j dalrotia"));
		assertFalse(script.contains("REJECT"));
	}

	@Test
	public void aShellThatExitsNonZeroFails() throws Exception {
		// A file named after the su log plus ".deny" makes the shell exit non-zero. The finally
		// block removes it so that later shells succeed again.
		File deny = new File(suLog() + ".deny");
		deny.createNewFile();
		try {
			assertFalse(api.applyIptablesRules(app, Arrays.asList(10001), Arrays.asList(10001)));
		} finally {
			deny.delete();
		}
	}

	@Test
	public void modulesLoadFromTheFilesFolderOnlyWhenThere() throws Exception {
		// With no module files, setupDevice returns 1 and starts no shell at all, which is why the
		// su log does not yet exist.
		assertEquals(1, api.setupDevice(app));
		assertFalse(new File(suLog()).exists());
		for (String module : new String[] { "dalrotia_uid_stat.ko", "ip_tables.ko", "xt_owner.ko" }) {
			// Empty files are enough: setupDevice only needs them present in the files folder, and
			// it insmods them by their absolute path.
			new FileOutputStream(app.getFileStreamPath(module)).close();
		}
		assertEquals(0, api.setupDevice(app));
		assertTrue(lastScript().contains("insmod " + app.getFileStreamPath("dalrotia_uid_stat.ko").getAbsolutePath()));
		assertEquals(0, api.setupWallDevice(app));
		assertTrue(lastScript().contains("xt_owner.ko"));
	}
}
