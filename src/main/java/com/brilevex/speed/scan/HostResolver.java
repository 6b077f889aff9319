/*
 * Resolves one host name on whichever thread calls run. A successful lookup is stored through the
 * synchronized setter, and a failure keeps the UnknownHostException instead. Until run succeeds,
 * getAddress returns null.
 */
package com.brilevex.speed.scan;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostResolver implements Runnable {
	private InetAddress address=null;
	private UnknownHostException lookupError = null;
	private String hostName;
	public HostResolver(String host){
		this.hostName=host;	
	}
	@Override 
	public void run(){
		try{
			InetAddress newAddress = InetAddress.getByName(hostName);
			setAddress(newAddress);
		}catch(UnknownHostException e){
			lookupError=e;
		}
	}
	public synchronized void setAddress(InetAddress adr){
		this.address = adr;
	}
	public synchronized InetAddress getAddress(){
		return this.address;
	}
    public UnknownHostException getLookupError(){
        return lookupError;
    }
}
