/*
 * Serves URLs of the https protocol: the default port is 443, and opening a URL creates a
 * ralroto.http HttpURLConnection for it.
 */
package ralroto.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import ralroto.http.HttpURLConnection;

public class Handler extends URLStreamHandler {

	protected int getDefaultPort() {
		return 443;
	}

	protected URLConnection openConnection(URL u) throws IOException {
		return new HttpURLConnection(u);
	}

}
