/*
 * Splits a task descriptor on a fixed separator character and passes the fields to the parse or
 * factory method of the task type that the first field names. Each builder gets the whole field
 * array, with the type still at index 0. Most HTTP, FTP, ping and randomwait builders also get
 * host and safePort. The UDP builder gets udpServer and udpPort instead. The http_ping, icmp_ping
 * and web builders get only the application, the mode and the fields.
 */
package com.brilevex.speed.scan;

import com.brilevex.common.BrilevexApplication;
import telsavan.icmp.IcmpPingScan;
import telsavan.udp.UdpScan;
import telsavan.web.WebDowntimeTask;
import telsavan.web.WebReliabilityTask;

public class SpeedTestFactory {
	// The first field of the descriptor selects the kind of task; unknown kinds yield null
	public static SpeedTestTask<?> create(BrilevexApplication brilevex,ScanMode kind, String testDescriptor, String host, int safePort,String udpServer, int udpPort) {
		SpeedTestTask<?> test = null;
			if (testDescriptor != null) {
			  // The limit of -1 keeps trailing empty fields, so a descriptor that ends with empty
			  // values still gives the builders the full field count to index into.
			  String[] splitted = testDescriptor.split("\u0b06", -1);
			  if (splitted != null && splitted.length != 0) {
			    String type = splitted[0];
          // Matching is exact and case sensitive, so a type such as "Ping" falls through every
          // branch.
          if ("ping".equals(type)) {
            test = PingTask.parse(brilevex,kind,host ,safePort ,splitted);
          }else if ("http_ping".equals(type)) {
            test = HttpPingTest.fromArgs(brilevex,kind,splitted);
          }else if ("icmp_ping".equals(type)) {
            test = IcmpPingScan.fromArgs(brilevex,kind,splitted);
          }  else if ("http_download".equals(type)) {
            test = MultiDownloadTask.parse(brilevex,kind,host,safePort,splitted);
          } else if ("http_upload".equals(type)) {
            test = MultiUploadTask.parse(brilevex,kind,host,safePort,splitted);
          } else if ("http_downtime".equals(type)) {
            test = HttpDownloadTimeTask.parse(brilevex, kind, host, safePort, splitted);
          } else if ("http_uptime".equals(type)) {
            test = HttpUploadTimeTask.parse(brilevex, kind, host, safePort, splitted);
          }
          else if ("ftp_download".equals(type)) {
              test = FtpDownloadTask.create(brilevex, kind, host, safePort, splitted);
            } else if ("ftp_upload".equals(type)) {
              test = FtpUploadTask.create(brilevex, kind, host, safePort, splitted);
            
          }else if ("web_downtime".equals(type)) {
              test = WebDowntimeTask.fromArguments(brilevex, kind, splitted);
            }else if ("web_reliability".equals(type)) {
                test = WebReliabilityTask.fromArgs(brilevex, kind, splitted);
              }
          
          else if("udp".equals(type)) {
            test = UdpScan.fromArgs(brilevex, kind, udpServer, udpPort, splitted);
          } else if("randomwait".equals(type)) {
        	  test = RandomWaitTask.parse(brilevex, kind, host, safePort, splitted);
          }
				}
			}
			// Null is returned both for a null descriptor and for a type that no branch matched.
			return test;
	}
}
