package com.telsaria.thesis.assistant.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * public interface for RMI cummunication
 */
public interface RMIInterface extends Remote {
	/**
	 * say Hello
	 *
	 * @param name - user name to say hello
	 * @return Hello string
	 * @throws java.rmi.RemoteException
	 */
	public String helloTo(String name) throws RemoteException;
}
