/*
 * Stand-in for the course's grading library (not to be had here): the remote interface of
 * the grading service, with the members that dfs.Test and AbstractTest call.
 */
package grading.service;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface GradingConnector extends Remote {
	String getVersion(String jarName, String testName) throws RemoteException;
	byte[] getJAR(String jarName) throws RemoteException;
	void sendReport(String testName, String report) throws RemoteException;
}
