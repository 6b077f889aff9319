/*
 * Checked exception whose message is the failing FTP reply or an error text.
 */
package cn.com.cynefen.ftp;

public class FtpException extends Exception {
	public FtpException(String replyString) {
		super(replyString);
	}
}
