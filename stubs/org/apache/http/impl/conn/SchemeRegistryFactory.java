// Stand-in for httpclient 4.5's SchemeRegistryFactory, whose createDefault() gives DefaultHttpClient its
// schemes. Under Robolectric the platform's org.apache.http.conn.ssl.SSLSocketFactory (android-all) takes
// the place of the library's and implements only the legacy SocketFactory form, so https is registered in
// that form here, as com.brilevex.util.HttpClientFactory does (on a device the platform's DefaultHttpClient
// registers both schemes itself).
package org.apache.http.impl.conn;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

public final class SchemeRegistryFactory {

	public static SchemeRegistry createDefault() {
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return schemes;
	}
}
