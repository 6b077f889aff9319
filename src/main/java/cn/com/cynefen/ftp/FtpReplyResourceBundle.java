/*
 * Maps each FTP command prefix to the reply first digits that count as success, read by
 * FtpClient.verifyReply through getStringArray.
 */
package cn.com.cynefen.ftp;

import java.util.ListResourceBundle;

class FtpReplyResourceBundle extends ListResourceBundle {
	/**
	 * Keys keep the trailing space FtpClient sends before an argument; FTP_INIT covers the
	 * greeting, and REST accepts only "3" because a restart is acknowledged with a 350 reply.
	 */
	static final Object[][] replyCodes = {
			{ "FTP_INIT", new String[] { "2" } },
			{ "ACCT ", new String[] { "2" } },
			{ "APPE ", new String[] { "1", "2" } },
			{ "CDUP", new String[] { "2" } },
			{ "CWD ", new String[] { "2" } },
			{ "DELE ", new String[] { "2" } },
			{ "LIST", new String[] { "1", "2" } },
			{ "MKD ", new String[] { "2" } },
			{ "PASV", new String[] { "2" } },
			{ "PASS ", new String[] { "2", "3" } },
			{ "PORT ", new String[] { "2" } },
			{ "PWD", new String[] { "2" } },
			{ "QUIT", new String[] { "2" } },
			{ "RETR ", new String[] { "1", "2" } },
			{ "RNFR ", new String[] { "3" } },
			{ "RNTO ", new String[] { "2" } },
			{ "REST ", new String[] { "3" } },
			{ "RMD ", new String[] { "2" } },
			{ "SITE ", new String[] { "2" } },
			{ "STOR ", new String[] { "1", "2" } },
			{ "SYST", new String[] { "2" } },
			{ "TYPE ", new String[] { "2" } },
			{ "USER ", new String[] { "3", "2" } } };

	@Override
	public Object[][] getContents() {
		return replyCodes;
	}
}
