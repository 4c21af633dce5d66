/*
 * Tests the DFS service through the interactive client and directly over RMI. Before each test,
 * fresh extent, lock and DFS services start on fixed ports, and they stop after it. The extent
 * folder is new and temporary, so every test begins with only an empty root.
 */
package dfs.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dfs.DFSService;
import dfs.ExtentService;
import dfs.LockService;
import dfs.dfsservice.DFSConnector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientTaskTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void startServices() throws Exception {
		// Each service creates its own registry on its port, so these ports must be free.
		ExtentService.main(new String[] { "start", "47021", folder.newFolder("extents").toString() });
		LockService.main(new String[] { "start", "47022" });
		DFSService.main(new String[] { "start", "47023", "localhost", "47021", "localhost", "47022" });
	}

	@After
	public void stopServices() {
		DFSService.main(new String[] { "stop", "localhost", "47023" });
		LockService.main(new String[] { "stop", "localhost", "47022" });
		ExtentService.main(new String[] { "stop", "localhost", "47021" });
	}

	private static DFSConnector connect(int port) throws Exception {
		return (DFSConnector) LocateRegistry.getRegistry("localhost", port).lookup("DFSService");
	}

	// spusti ClientTask s prikazmi na vstupe a vrati jeho vystup
	private static String session(String... commands) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			// The trailing newline lets the last command, quit, be read as a whole line.
			System.setIn(new ByteArrayInputStream((String.join("\n", commands) + "\n").getBytes()));
			System.setOut(new PrintStream(output, true));
			// The finally block restores the streams even if the client throws.
			new ClientTask(connect(47023)).run();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return output.toString();
	}

	@Test
	public void sessionRunsEveryCommand() throws Exception {
		File local = folder.newFolder("local");
		File download = folder.newFolder("download");
		Files.write(new File(local, "f.txt").toPath(), "hello DFS".getBytes());
		// Builds /a, uploads and lists a file, downloads it, tries failing commands (rmdir of a
		// non-empty directory, a missing file and a missing directory), then deletes the file and
		// the directory.
		String output = session("help", "mkdir a", "cd a", "lcd " + local, "put f.txt", "dir", "ldir",
				"lcd " + download, "get f.txt", "cd /", "rmdir a", "get a/missing", "cd missing",
				"delete a/f.txt", "rmdir a", "dir", "quit");
		assertTrue(output.contains("help   - This help information"));
		assertArrayEquals("hello DFS".getBytes(), Files.readAllBytes(new File(download, "f.txt").toPath()));
		List<String> results = new ArrayList<>();
		for (String line : output.split("\n"))
			if (line.contains(" ... "))
				results.add(line.substring(line.indexOf("> ") + 2));
		assertEquals(List.of(
				"Creating remote directory /a/ ... OK",
				"Changing remote directory /a/ ... OK",
				"Changing local directory " + local + "/ ... OK",
				"Uploading local file " + local + "/f.txt to remote file /a/f.txt ... OK",
				"Listing remote directory /a/ ... OK",
				"Listing local directory " + local + "/ ... OK",
				"Changing local directory " + download + "/ ... OK",
				"Downloading remote file /a/f.txt to local file " + download + "/f.txt ... OK",
				"Changing remote directory / ... OK",
				"Deleting remote directory /a/ ... FAILED",
				"Downloading remote file /a/missing to local file " + download + "/missing ... FAILED",
				"Changing remote directory /missing/ ... FAILED",
				"Deleting remote file /a/f.txt ... OK",
				"Deleting remote directory /a/ ... OK",
				"Listing remote directory / ... OK"), results);
		// The listing of /a/ follows its result line and shows the uploaded file.
		assertTrue(output.contains("/a/ ... OK\nf.txt\n"));
		// The final root listing is empty, then the prompt is printed once more before quit
		// disconnects.
		assertTrue(output.endsWith("--- empty ---\nDFS:" + download + "/:/> Disconnected.\n"));
	}

	@Test
	public void namesTakenMissingOrNotEmptyFail() throws Exception {
		DFSConnector dfs = connect(47023);
		assertTrue(dfs.mkdir("/d/"));
		assertTrue(dfs.put("/f", new byte[0]));
		assertFalse(dfs.mkdir("/d/"));
		// Fails because a file "f" exists; the directory check strips the slash.
		assertFalse(dfs.mkdir("/f/"));
		assertFalse(dfs.mkdir("/x/y/"));
		// Fails because "d/" is listed in the root.
		assertFalse(dfs.put("/d", new byte[1]));
		assertFalse(dfs.put("/x/f", new byte[1]));
		assertFalse(dfs.rmdir("/"));
		assertFalse(dfs.rmdir("/x/"));
		assertFalse(dfs.delete("/d"));
		assertFalse(dfs.delete("/x"));
		// "/f/" and "/d" name no extents, since file and directory keys differ by the trailing
		// slash.
		assertNull(dfs.dir("/f/"));
		assertNull(dfs.get("/d"));
		// Overwriting an existing file does not add a second listing entry, so the root still
		// lists exactly two.
		assertTrue(dfs.put("/f", new byte[] { 7 }));
		assertArrayEquals(new byte[] { 7 }, dfs.get("/f"));
		List<String> listing = dfs.dir("/");
		// Sorted because the listing's order is not part of what is checked.
		Collections.sort(listing);
		assertEquals(List.of("d/", "f"), listing);
	}

	@Test(timeout = 120000)
	public void twoServicesKeepOneDirectoryWhole() throws Exception {
		// A second DFS server shares the extent and lock services but has its own lock cache on
		// its own port.
		DFSService.main(new String[] { "start", "47024", "localhost", "47021", "localhost", "47022" });
		try {
			DFSConnector[] services = { connect(47023), connect(47024) };
			assertTrue(services[0].mkdir("/shared/"));
			List<Callable<Object>> puts = new ArrayList<>();
			for (int s = 0; s < services.length; s++) {
				DFSConnector dfs = services[s];
				String prefix = "/shared/s" + s + "-";
				puts.add(() -> {
					for (int i = 0; i < 15; i++)
						dfs.put(prefix + i, new byte[] { (byte) i });
					return null;
				});
			}
			for (Future<Object> put : Executors.newFixedThreadPool(services.length).invokeAll(puts))
				put.get();
			// Every put rewrites the same parent listing, so 30 entries on both servers show that
			// no update was lost while the lock on "/shared/" passed between the two caches.
			assertEquals(30, services[1].dir("/shared/").size());
			assertEquals(30, services[0].dir("/shared/").size());
			// The last write of the second server's loop is readable through the first server.
			assertArrayEquals(new byte[] { 14 }, services[0].get("/shared/s1-14"));
		} finally {
			DFSService.main(new String[] { "stop", "localhost", "47024" });
		}
	}
}
