/*
 * Concrete service whose intent handling comes entirely from UdpServiceRunner.
 */
package com.brilevex.speed.udp;

public class UdpDownloadServiceRunner extends UdpServiceRunner {
	public UdpDownloadServiceRunner(){
	}
}
