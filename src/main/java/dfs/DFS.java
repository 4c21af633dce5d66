/*
 * Command-line client entry point: with exactly two arguments, a host and a registry port, it
 * looks up the remote DFS service in that RMI registry and hands the stub to a ClientTask that
 * runs the interactive session.
 */
package dfs;

import dfs.client.ClientTask;
import dfs.dfsservice.DFSConnector;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

public class DFS {

	private static final String DFS_SERVICE_NAME = "DFSService";

	public static void main(String[] args) {

		System.out.println("DFS v0.1\n");

		if (args.length == 2) {

			try {
			// spojenie s DFSService
				DFSConnector dfsServer = (DFSConnector) LocateRegistry.getRegistry(args[0], Integer.parseInt(args[1])).lookup(DFS_SERVICE_NAME);
				System.out.println("Connected to service DFSService at " + args[0] + ":" + args[1] + ".");
				// spustenie klientskeho procesu (zakladne ovladanie DFS) - vid class ClientTask
				new ClientTask(dfsServer).start();
				}
				catch (NumberFormatException e) {
					// Integer.parseInt throws this when the port argument is not a decimal
					// integer, such as 12a, and then nothing is started.
					System.out.println("Error: Wrong argument format!");
					}
				catch (NotBoundException | RemoteException e) {
					// chyba mena nemena vzdialeneho objektu
					System.out.println("Error: Cannot connect to service " + DFS_SERVICE_NAME + " at " + args[0] + ":" + args[1] + "!");
					}
			}
		else {
			System.out.println("Error: Wrong arguments!");
		}
	}
}
