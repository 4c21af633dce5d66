/*
 * Runs the interactive DFS shell, turning each line read from standard input into a call on the
 * remote DFSConnector or into a local file operation. Both working directories are kept as segment
 * lists that doCD and doLCD edit, and that getRemotePath and getLocalPath render as strings ending
 * in a separator. Most commands resolve their argument by moving the matching directory onto it,
 * reading the rendered path, and then restoring the saved one.
 */
package dfs.client;

import dfs.dfsservice.DFSConnector;
import dfs.process.AbstractProcess;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public class ClientTask extends AbstractProcess {

	private DFSConnector dfsServer;
	
	/**
	 * Segments of the local and remote working directories, root first; an empty list means the
	 * root, and no segment is empty, "." or "..".
	 */
	private List<String> localPath;
	private List<String> remotePath;
	
	/**
	 * Set once from os.name; when true, local paths are shown with a drive letter and backslashes.
	 */
	private boolean windows;
	/**
	 * Stays 0 until doLCD reads a leading drive prefix such as C: from a path.
	 */
	private char windowsDrive;

	public ClientTask(DFSConnector dfsServer) {
		this.dfsServer = dfsServer;
		localPath = new LinkedList<String>();
		remotePath = new LinkedList<String>();
		windows = System.getProperty("os.name").contains("Windows");
		windowsDrive = 0;
	}

	@Override
	public void run() {

		List<String> dirList;
		String localDir, remoteDir;
		String localFN, remoteFN;

		// Both working directories are set with the same parsers used for user input, so the
		// Windows drive letter is picked up here from user.dir when it has one.
		String initialLocal = System.getProperty("user.dir");
		String initialRemote = "/";
		doLCD(initialLocal);
		doCD(initialRemote);

		Scanner sc = new Scanner(System.in);
		String previous = "";
		while (isRunning()) {
			System.out.print("DFS:" + getLocalPath() + ":" + getRemotePath() + "> ");
			// End of input is treated as quit, so a piped command file ends the session after its
			// last line.
			String cmd = sc.hasNextLine() ? sc.nextLine().trim() : "quit";
			// A bare command gets a default argument: cd and lcd return to the starting
			// directories, while dir and ldir list the current one.
			if(cmd.equals("cd"))
				cmd = "cd " + initialRemote;
			else if(cmd.equals("lcd"))
				cmd = "lcd " + initialLocal;
			else if(cmd.equals("dir"))
				cmd = "dir .";
			else if(cmd.equals("ldir"))
				cmd = "ldir .";
			try {
				if (cmd.startsWith("help")) {
					System.out.println("cd     - Change remote directory");
					System.out.println("lcd    - Change local directory");
					System.out.println("dir    - List remote directory");
					System.out.println("ldir   - List local directory");
					System.out.println("mkdir  - Create remote directory");
					System.out.println("rmdir  - Delete remote directory");
					System.out.println("get    - Download remote file");
					System.out.println("put    - Upload local file");
					System.out.println("delete - Delete remote file");
					System.out.println("quit   - Exit DFS");
					System.out.println("help   - This help information");
				}
				else if (cmd.equals("quit")) {
					stop();
				}
				else if (cmd.startsWith("cd ")) {
					remoteDir = cmd.substring(3).trim();
					previous = getRemotePath();
					doCD(remoteDir);
					dirList = dfsServer.dir(getRemotePath());
					// A null listing means the new path is not a usable directory, so the saved
					// absolute path is applied again, which rebuilds the list from the root.
					if (dirList != null) {
						System.out.println("Changing remote directory " + getRemotePath() + " ... OK");
					} else {
						System.out.println("Changing remote directory " + getRemotePath() + " ... FAILED");
						doCD(previous);
					}
				}
				else if (cmd.startsWith("lcd ")) {
					localDir = cmd.substring(4).trim();
					previous = getLocalPath();
					doLCD(localDir);
					if (Files.isDirectory(Paths.get(getLocalPath()))) {
						System.out.println("Changing local directory " + getLocalPath() + " ... OK");
					} else {
						System.out.println("Changing local directory " + getLocalPath() + " ... FAILED");
						doLCD(previous);
					}
				}
				else if (cmd.startsWith("dir ")) {
					remoteDir = cmd.substring(4).trim();
					previous = getRemotePath();
					// The remote path is moved onto the target only to render its absolute form,
					// and it is restored afterwards, so dir leaves the working directory
					// unchanged.
					doCD(remoteDir);
					dirList = dfsServer.dir(getRemotePath());
					if (dirList != null) {
						System.out.println("Listing remote directory " + getRemotePath() + " ... OK");
						if (dirList.isEmpty()) {
							System.out.println("--- empty ---");
						} else {
							Collections.sort(dirList);
							for (String item : dirList) {
								System.out.println(item);
							}
						}
					} else {
						System.out.println("Listing remote directory " + getRemotePath() + " ... FAILED");
					}
					doCD(previous);
				}
				else if (cmd.startsWith("ldir ")) {
					localDir = cmd.substring(5).trim();
					previous = getLocalPath();
					doLCD(localDir);
					try {
						DirectoryStream<Path> directoryStream = Files.newDirectoryStream(Paths.get(getLocalPath()));
						dirList = new LinkedList<String>();
						for (Path path : directoryStream) {
							if (Files.isDirectory(path)) {
								// Directories get a trailing slash so they can be told apart from
								// files in the listing.
								dirList.add(path.getFileName().toString() + "/");
							} else {
								dirList.add(path.getFileName().toString());
							}
						}
						directoryStream.close();
						System.out.println("Listing local directory " + getLocalPath() + " ... OK");
						if (dirList.isEmpty()) {
							System.out.println("--- empty ---");
						} else {
							Collections.sort(dirList);
							for (String item : dirList) {
								System.out.println(item);
							}
						}
					} catch (IOException e) {
						System.out.println("Listing local directory " + getLocalPath() + " ... FAILED");
					}
					doLCD(previous);
				}
				else if (cmd.startsWith("mkdir ")) {
					remoteDir = cmd.substring(6).trim();
					previous = getRemotePath();
					doCD(remoteDir);
					if(dfsServer.mkdir(getRemotePath())) {
						System.out.println("Creating remote directory " + getRemotePath() + " ... OK");					
					}
					else {
						System.out.println("Creating remote directory " + getRemotePath() + " ... FAILED");					
					}
					doCD(previous);				
				}
				else if (cmd.startsWith("rmdir ")) {
					remoteDir = cmd.substring(6).trim();
					previous = getRemotePath();
					doCD(remoteDir);
					if(dfsServer.rmdir(getRemotePath())) {
						System.out.println("Deleting remote directory " + getRemotePath() + " ... OK");					
					}
					else {
						System.out.println("Deleting remote directory " + getRemotePath() + " ... FAILED");					
					}
					doCD(previous);				
				}
				else if (cmd.startsWith("get ")) {
					remoteFN = cmd.substring(4).trim();
					previous = getRemotePath();
					doCD(remoteFN);
					// The rendered path ends with a slash, so cutting at the last slash drops only
					// that separator: from /a/ with f.txt, the path becomes /a/f.txt/, remoteFN
					// becomes /a/f.txt, and localFN becomes the local path plus f.txt.
					remoteFN = getRemotePath().substring(0, getRemotePath().lastIndexOf('/'));
					localFN = getLocalPath() + remoteFN.substring(remoteFN.lastIndexOf('/') + 1);
					byte[] data = dfsServer.get(remoteFN);
					try {
						if(data == null)
							throw new IOException();
						Files.write(Paths.get(localFN), data, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
						System.out.println("Downloading remote file " + remoteFN + " to local file " + localFN + " ... OK");
					} catch (IOException e) {
						System.out.println("Downloading remote file " + remoteFN + " to local file " + localFN + " ... FAILED");					
					}
					doCD(previous);				
				}
				else if (cmd.startsWith("put ")) {
					localFN = cmd.substring(4).trim();
					previous = getLocalPath();
					doLCD(localFN);
					// The same trimming is applied to the local form, whose separator is a
					// backslash on Windows: from C:\home\ with f.txt, localFN becomes
					// C:\home\f.txt and remoteFN becomes the remote path plus f.txt.
					localFN = windows ? getLocalPath().substring(0, getLocalPath().lastIndexOf('\\')) : getLocalPath().substring(0, getLocalPath().lastIndexOf('/'));
					remoteFN = windows ? getRemotePath()+localFN.substring(localFN.lastIndexOf('\\') + 1) : getRemotePath() + localFN.substring(localFN.lastIndexOf('/') + 1);
					byte[] data = null;
					try {
						data = Files.readAllBytes(Paths.get(localFN));
					} catch (IOException e) {
						data = null;
					}
					if(data != null && dfsServer.put(remoteFN, data)) {
						System.out.println("Uploading local file " + localFN + " to remote file " + remoteFN + " ... OK");
					} else {
						System.out.println("Uploading local file " + localFN + " to remote file " + remoteFN + " ... FAILED");					
					}
					doLCD(previous);				
				}
				else if (cmd.startsWith("delete ")) {
					remoteFN = cmd.substring(7).trim();
					previous = getRemotePath();
					doCD(remoteFN);
					// The same trailing-separator trimming as in get gives the absolute remote
					// file path.
					remoteFN = getRemotePath().substring(0, getRemotePath().lastIndexOf('/'));
					if(dfsServer.delete(remoteFN)) {
						System.out.println("Deleting remote file " + remoteFN + " ... OK");					
					}
					else {
						System.out.println("Deleting remote file " + remoteFN + " ... FAILED");										
					}
					doCD(previous);				
				}
				else {
					System.out.println("Unknown command!");					
				}
			} catch (RemoteException e) {
				System.out.println("Error: Cannot connect to the service!");
			}
		}
		System.out.println("Disconnected.");

		sc.close();
	}

	/**
	 * Renders the segments as an absolute path with a trailing separator, so [home, x] gives
	 * /home/x/, or C:\home\x\ on Windows with drive C; the empty list gives / or C:\.
	 */
	private String getLocalPath() {
		String pathName = "/";
		for (String item : localPath)
			pathName += item + "/";
		if(windows)
			pathName = windowsDrive + ":" + pathName.replace('/', '\\'); 
		return pathName;
	}

	/**
	 * The result always starts and ends with a slash, which lets callers restore it through doCD
	 * and strip the trailing slash from file paths.
	 */
	private String getRemotePath() {
		String pathName = "/";
		for (String item : remotePath)
			pathName += item + "/";
		return pathName;
	}

	/**
	 * A leading slash restarts from the root, empty and "." segments are skipped, and ".." drops
	 * the last segment but never goes above the root; for example, from [a, b] the path ../c gives
	 * [a, c].
	 */
	private void doCD(String path) {
		String[] result;
		path = path.replace('\\', '/');
		if (path.startsWith("/")) {
			remotePath.clear();
			path = path.substring(1);
		}
		result = path.split("/");
		for (int i = 0; i < result.length; i++) {
			if (result[i].equals("") || result[i].equals(".")) continue;
			if (result[i].equals("..")) {
				if (remotePath.size() > 0)
					remotePath.remove(remotePath.size() - 1);
			} else {
				remotePath.add(result[i]);
			}
		}
	}

	private void doLCD(String path) {
		String[] result;
		path = path.replace('\\', '/');
		// On Windows, a two-character prefix ending in a colon sets the upper-cased drive letter
		// and the rest is parsed as usual, so a bare d: becomes the root of drive D.
		if (windows && path.length() >= 2 && path.charAt(1) == ':'){
			windowsDrive = Character.toUpperCase(path.charAt(0));
			path = path.substring(2);
			if(path.equals("")) path = "/";
		}
		if (path.startsWith("/")) {
			localPath.clear();
			path = path.substring(1);
		}
		result = path.split("/");
		for (int i = 0; i < result.length; i++) {
			if (result[i].equals("") || result[i].equals(".")) continue;
			if (result[i].equals("..")) {
				if (localPath.size() > 0)
					localPath.remove(localPath.size() - 1);
			} else {
				localPath.add(result[i]);
			}
		}
	}
}
