/*
 * Stand-in for the course's DFS test (not to be had here), served in the grading stand-in's jar:
 * it starts ExtentService, LockService and DFSService on free localhost ports, works with a file
 * through DFSConnector and reports what passed and failed.
 */
package dfstest;

import dfs.DFSService;
import dfs.ExtentService;
import dfs.LockService;
import dfs.dfsservice.DFSConnector;
import grading.test.AbstractTest;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;

public class DFSTest extends AbstractTest {

	@Override
	public String getVersion() {
		return "0.1";
	}

	@Override
	public void execute() {
		try {
			String extentPort = freePort(), lockPort = freePort(), dfsPort = freePort();
			ExtentService.main(new String[] { "start", extentPort, Files.createTempDirectory("dfstest").toString() });
			LockService.main(new String[] { "start", lockPort });
			DFSService.main(new String[] { "start", dfsPort, "localhost", extentPort, "localhost", lockPort });
			DFSConnector dfs = (DFSConnector) LocateRegistry.getRegistry("localhost", Integer.parseInt(dfsPort)).lookup("DFSService");
			byte[] data = "DFS test".getBytes();
			check("mkdir /test/", dfs.mkdir("/test/"));
			check("put /test/file", dfs.put("/test/file", data));
			check("get /test/file", Arrays.equals(data, dfs.get("/test/file")));
			check("dir /test/", dfs.dir("/test/").equals(Arrays.asList("file")));
			check("rmdir /test/ (not empty)", !dfs.rmdir("/test/"));
			check("delete /test/file", dfs.delete("/test/file"));
			check("rmdir /test/", dfs.rmdir("/test/"));
			DFSService.main(new String[] { "stop", "localhost", dfsPort });
			LockService.main(new String[] { "stop", "localhost", lockPort });
			ExtentService.main(new String[] { "stop", "localhost", extentPort });
		} catch (Exception e) {
			check("DFS services: " + e, false);
		}
	}

	private static String freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return String.valueOf(socket.getLocalPort());
		}
	}
}
