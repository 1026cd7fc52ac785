/*
 * Offers three connectivity checks of increasing cost: asking Android for an active network,
 * opening a plain TCP socket to a fixed host, and making a real HTTPS request. Only the last two
 * touch the network, and both block the calling thread.
 */
package com.obrorix.smartLib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;

public class NetworkUtil {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		// An active network being present does not prove that the internet is reachable.
		return activeNetworkInfo != null;
	}

	public static boolean isInternetAvailable() {
		try {
			final Socket socket = new Socket();
			SocketAddress socketAddress = new InetSocketAddress("service.example", 80);

			// Waits up to 2500 ms for the TCP handshake; any IOException, including a timeout or a
			// failed name lookup, yields false.
			socket.connect(socketAddress, 2500);
			socket.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isNetworkAvailable() {
		// Lets the network call below run on the calling thread. The caller's policy is put back
		// before this method returns.
		StrictMode.ThreadPolicy callerPolicy = StrictMode.getThreadPolicy();
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		boolean connectionStatut = false;

		try {
			URL url = new URL("https://google.com");
			HttpURLConnection urlc = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			urlc.setConnectTimeout(10000);
			urlc.connect();
			// Only HTTP 200 counts as online; any other status or an IOException leaves the result
			// false.
			if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
				connectionStatut = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		StrictMode.setThreadPolicy(callerPolicy);
		return connectionStatut;
	}

}
