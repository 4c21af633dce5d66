/*
 * Starts or stops the DFS server from the command line. The form start port extentHost extentPort
 * lockHost lockPort looks up the extent service and then the lock service in their RMI registries,
 * and builds a DFSServer on the given port from both stubs. The form stop host port looks up the
 * running service and calls its stop method. Any other argument shape only prints an error.
 */
package dfs;

import dfs.dfsservice.DFSConnector;
import dfs.dfsservice.DFSServer;
import dfs.extentservice.ExtentConnector;
import dfs.lockservice.LockConnector;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

public class DFSService {

	private static final String SERVICE_NAME = "DFSService";
	private static final String EXTENT_SERVICE_NAME = "ExtentService";
	private static final String LOCK_SERVICE_NAME = "LockService";

	private static DFSServer dfsServer = null;

	public static void main(String[] args) {

		System.out.println("DSFService v0.1\n");

		try {
			if (args.length == 6 && args[0].equals("start")) {

				ExtentConnector extentServer = null;
				LockConnector lockServer = null;
				// spojenie s ExtentService
				try {
					extentServer = (ExtentConnector) (LocateRegistry.getRegistry(args[2], Integer.parseInt(args[3]))).lookup(EXTENT_SERVICE_NAME);
					System.out.println("Connected to " + EXTENT_SERVICE_NAME + " at " + args[2] + ":" + args[3] + ".");
					}
				catch (NotBoundException | RemoteException e) {
					// chyba mena nemena vzdialeneho objektu
					System.out.println("Error: Cannot connect to service " + EXTENT_SERVICE_NAME + " at " + args[2] + ":" + args[3] + "!");
					}
				// The lock service is looked up only after the extent lookup succeeded; a failed
				// lookup leaves the stub null, and start ends after its message.
				if (extentServer != null) {
					// spojenie s LockService
					try {
						lockServer = (LockConnector) (LocateRegistry.getRegistry(args[4], Integer.parseInt(args[5]))).lookup(LOCK_SERVICE_NAME);
						System.out.println("Connected to " + LOCK_SERVICE_NAME + " at " + args[4] + ":" + args[5] + ".");
						}
					catch (NotBoundException | RemoteException e) {
						// chyba mena nemena vzdialeneho objektu
						System.out.println("Error: Cannot connect to service " + LOCK_SERVICE_NAME + " at " + args[4] + ":" + args[5] + "!");
						}

					if (lockServer != null) {
						try {
							// This is reached only with both stubs in hand, and the object is kept
							// in the static field.
							dfsServer = new DFSServer(Integer.parseInt(args[1]), extentServer, lockServer); // spustenie servera DFSService na porte arg[1] - vid class DFSServer
							}
						catch (RemoteException e) {
							// chyba pripojenia serveru na port
							System.out.println("Error: Cannot start service " + SERVICE_NAME + " at port " + args[1] + "!");
							}
						} 
					}
				}
			else if (args.length == 3 && args[0].equals("stop")) {
				// Here args[1] is the registry host and args[2] is its port.
				try {
					// ukoncenie servera DFSService - odoslanim prikazu stop
					// (DFSService.java->DFSConnector.java->DFSServer.java) 
					// pomocou priamej komunikacie s DFSService na porte arg[2]
					((DFSConnector) (LocateRegistry.getRegistry(args[1], (Integer.valueOf(args[2]))).lookup(SERVICE_NAME))).stop();
					System.out.println("Stop command sent to service " + SERVICE_NAME + " at " + args[1] + ":" + args[2] + ".");
					}
				catch (NotBoundException | RemoteException e) {
					// chyba pripajania servera na port
					System.out.println("Error: Cannot connect to service " + SERVICE_NAME + " at " + args[1] + ":" + args[2] + "!");
					}
				}
			else {
				// chyba nespravne parametre
				System.out.println("Error: Wrong arguments!");
				}
			}
			// chyba formatu parametrov
			catch (NumberFormatException e) {
				// A non-numeric port in either mode ends here, because the inner try blocks catch
				// only RMI errors; in start, the own port args[1] is parsed last, so by then both
				// lookups have already been made.
				System.out.println("Error: Wrong argument format!");
				}
	}
}
