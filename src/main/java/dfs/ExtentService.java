package dfs;

import dfs.extentservice.ExtentConnector;
import dfs.extentservice.ExtentServer;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

public class ExtentService {

	private static final String SERVICE_NAME = "ExtentService";

	/**
	 * Keeps a reference to the running server. It stays null if start fails.
	 */
	private static ExtentServer extentServer = null;

	public static void main(String[] args) {

		System.out.println("ExtentService v0.1\n");

		// A non-numeric port from either branch is caught here. The inner blocks handle only RMI
		// errors.
		try {
			
			// Both "start" (port and storage path) and "stop" (host and port) take exactly three
			// arguments. The first word decides which branch applies.
			if (args.length == 3 && args[0].equals("start")) {
				
				try {
					// spustenie servera ExtentService na porte arg[1] (data sa ukladaju aj na zadanu cestu arg[2]) - vid class ExtentServer
					extentServer = new ExtentServer(Integer.parseInt(args[1]), args[2]); 
					}
				catch (RemoteException e) {
					// chyba pripojenia serveru na port
					System.out.println("Error: Cannot start service " + SERVICE_NAME + " at port " + args[1] + "!");
					}
				}
			
			else if (args.length == 3 && args[0].equals("stop")) {
				try {
					// ukoncenie servera ExtentService - odoslanim prikazu stop
					// (ExtentService.java->ExtentConnector.java->ExtentServer.java) 
					// pomocou priamej komunikacie s ExtentService na porte arg[2]
					((ExtentConnector) (LocateRegistry.getRegistry(args[1], (Integer.valueOf(args[2]))).lookup(SERVICE_NAME))).stop();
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
