package dfs;

import dfs.lockservice.LockConnector;
import dfs.lockservice.LockServer;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

public class LockService {

	private static final String SERVICE_NAME = "LockService";

	/**
	 * Keeps a reference to the running server. It stays null if start fails.
	 */
	private static LockServer lockServer = null;

	public static void main(String[] args) {
		
		System.out.println("LockService v0.1\n");
		// A non-numeric port in either branch falls through the inner RMI catches to the outer
		// catch.
		try {
			// "start" takes only a port, so it needs two arguments. "stop" takes host and port, so
			// it needs three.
			if (args.length == 2 && args[0].equals("start")) {
				try {
					// spustenie servera LockService na porte arg[1] - vid class LockServer
					lockServer = new LockServer(Integer.parseInt(args[1]));
					}
				catch (RemoteException e) {
					// chyba pripojenia serveru na port
					System.out.println("Error: Cannot start service " + SERVICE_NAME + " at port " + args[1] + "!");
					}
				}
			else if (args.length == 3 && args[0].equals("stop")) {
				try {
					// ukoncenie servera LockService - odoslanim prikazu stop
					// (LockService.java->LockConnector.java->LockServer.java) 
					// pomocou priamej komunikacie s LockService na porte arg[2]
					((LockConnector) (LocateRegistry.getRegistry(args[1], (Integer.valueOf(args[2]))).lookup(SERVICE_NAME))).stop();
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
				System.out.println("Error: Wrong argument format!");
				}		
	}
}
