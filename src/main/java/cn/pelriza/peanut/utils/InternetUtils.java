/*
 * Network helpers: a connectivity check through the system ConnectivityManager, and a blocking
 * download that copies a URL's body into a local file.
 */
package cn.pelriza.peanut.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class InternetUtils {
	public static boolean hasInternet(Context content) {
		ConnectivityManager cm = (ConnectivityManager)content.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which is treated as offline.
		if(info != null && info.isConnected()) {
			return true;
		}
		return false;
	}

	public static boolean downloadIcon(String fromPath, String toPath) {
		try {
			URL url = new URL(fromPath);
			URLConnection conexion = url.openConnection();
			conexion.connect();
			conexion.getContentLength();

			// openStream opens a fresh connection for the body, and bytes are copied in 1024-byte
			// chunks until read returns -1.
			InputStream input = new BufferedInputStream(url.openStream());
			OutputStream output = new FileOutputStream(toPath);

			byte data[] = new byte[1024];

			int count = 0;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, whether a malformed URL, an I/O error or a file error, is reported only
			// as false.
			return false;
		}
	}
}
