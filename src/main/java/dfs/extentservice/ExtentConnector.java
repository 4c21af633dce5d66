/*
 * Remote Java RMI interface that maps string keys to byte arrays through get and put.
 */
package dfs.extentservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ExtentConnector extends Remote {
  byte[] get(String key) throws RemoteException;
  boolean put(String key, byte[] buf) throws RemoteException;
  void stop() throws RemoteException;
}
