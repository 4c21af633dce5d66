/*
 * Writes, reads and deletes extents, then restarts the service on the same folder and checks that
 * the stored data is still there and the deleted key is still gone.
 */
package dfs.extentservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dfs.ExtentService;

import java.rmi.registry.LocateRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtentServerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ExtentConnector start(String path) throws Exception {
		ExtentService.main(new String[] { "start", "47001", path });
		return (ExtentConnector) LocateRegistry.getRegistry("localhost", 47001).lookup("ExtentService");
	}

	@Test
	public void storesRemovesAndServesAfterRestart() throws Exception {
		String path = folder.getRoot() + "/extents";
		ExtentConnector extents = start(path);
		// Keys containing slashes are stored as flat file names.
		assertTrue(extents.put("/a/", "f\nb/".getBytes()));
		assertTrue(extents.put("/a/f", "data".getBytes()));
		assertArrayEquals("data".getBytes(), extents.get("/a/f"));
		// A null buffer removes the key.
		assertTrue(extents.put("/a/f", null));
		assertNull(extents.get("/a/f"));
		ExtentService.main(new String[] { "stop", "localhost", "47001" });

		// Restarting on an existing folder reuses its files.
		extents = start(path);
		assertArrayEquals("f\nb/".getBytes(), extents.get("/a/"));
		assertNull(extents.get("/a/f"));
		// Stops through the connector rather than through the service's main.
		extents.stop();
	}
}
