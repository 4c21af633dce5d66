/*
 * Runs the grading flow end to end. It starts the grading stub serving the built test jar, lets
 * dfs.Test download that jar and run dfstest.DFSTest, then reads the printed report from captured
 * standard output.
 */
package dfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import grading.service.GradingServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class TestTest {

	@Test(timeout = 60000)
	public void downloadsTheTestRunsItAndSendsTheReport() throws Exception {
		Path jar = Paths.get("target/dfs-0.1-dfstest.jar");
		Path downloaded = Paths.get("test/dfstest-0.1.jar");
		// Removing the old download makes the byte comparison prove that this run fetched the jar.
		Files.deleteIfExists(downloaded);
		PrintStream out = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			// The grading stub prints the report it receives, so standard output is captured to
			// check it.
			System.setOut(new PrintStream(output, true));
			GradingServer.main(new String[] { jar.toString() });
			dfs.Test.main(new String[] { "dfstest.DFSTest" });
		} finally {
			System.setOut(out);
		}
		assertArrayEquals(Files.readAllBytes(jar), Files.readAllBytes(downloaded));
		String report = output.toString();
		assertTrue(report, report.contains("Report of dfstest.DFSTest 0.1:\nmkdir /test/ ... PASSED\n"));
		assertTrue(report, report.contains("rmdir /test/ ... PASSED\n"));
		// Each check must have passed and nothing may have warned.
		assertFalse(report, report.contains("FAILED") || report.contains("Warning"));
	}
}
