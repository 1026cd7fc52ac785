package com.obrorix.smartLib.util;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class InitObrorixHttps {

	private static boolean initialized = false;

	private static CustomTrustManager obrorixTrustManager = null;

	/**
	 * Accepts a chain if either the platform store or the bundled keystore accepts it.
	 */
	private static class CustomTrustManager implements X509TrustManager {

		// The default X509TrustManager. Decisions are delegated to it first, falling back to the Obrorix keystore manager if the default one doesn't trust the chain.
		private X509TrustManager defaultManager;
		private X509TrustManager obrorixManager;
		private X509Certificate[] certificates = null;

		/**
		 * If an array holds several X509TrustManager instances, the last one is kept.
		 */
		public CustomTrustManager(TrustManager[] defaultTrustManagers, TrustManager[] obrorixTrustManagers) {
			for (TrustManager trustManager : defaultTrustManagers) {
				if (trustManager instanceof X509TrustManager) {
					defaultManager = (X509TrustManager) trustManager;
				}
			}
			for (TrustManager trustManager : obrorixTrustManagers) {
				if (trustManager instanceof X509TrustManager) {
					obrorixManager = (X509TrustManager) trustManager;
				}
			}
		}

		/**
		 * Only a CertificateException from the default manager leads to the second check. Its
		 * exception is then the one reported.
		 */
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				defaultManager.checkClientTrusted(chain, authType);
			} catch (CertificateException e) {
				obrorixManager.checkClientTrusted(chain, authType);
			}
		}

		/**
		 * Only a CertificateException from the default manager leads to the second check. Its
		 * exception is then the one reported.
		 */
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				defaultManager.checkServerTrusted(chain, authType);
			} catch (CertificateException e) {
				obrorixManager.checkServerTrusted(chain, authType);
			}
		}

		/**
		 * The merged list is built on the first call and then reused.
		 */
		public X509Certificate[] getAcceptedIssuers() {
			// concat both arrays in one
			if (certificates == null) {
				X509Certificate[] defCert = defaultManager.getAcceptedIssuers();
				X509Certificate[] obrorixCert = obrorixManager.getAcceptedIssuers();
				certificates = new X509Certificate[defCert.length + obrorixCert.length];
				System.arraycopy(defCert, 0, certificates, 0, defCert.length);
				System.arraycopy(obrorixCert, 0, certificates, defCert.length, obrorixCert.length);
			}
			return certificates;
		}
	}

	/**
	 * Runs once per process. initialized is set in finally even when loading fails, so a failed
	 * attempt is not retried.
	 */
	public static void initHttps(Context context) {
		if (initialized) {
			return;
		}
		try {
			KeyStore ks = KeyStore.getInstance("BKS");
			InputStream in = context.getResources().openRawResource(R.raw.trustedservers);
			try {
				// The raw resource is read as a BKS keystore, and the stream is closed whether or
				// not loading succeeds.
				ks.load(in, "KEYSTORE_PASSWORD".toCharArray());
			} finally {
				in.close();
			}

			try {
				// default keystore
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the platform's default trusted
				// certificates.
				tmf.init((KeyStore) null);

				// Obrorix keystore
				TrustManagerFactory adelyatmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				adelyatmf.init(ks);

				CustomTrustManager customTm = new CustomTrustManager(tmf.getTrustManagers(), adelyatmf.getTrustManagers());
				// Kept so trustAllCertificates can reinstall the same combined manager.
				obrorixTrustManager = customTm;
				SSLContext sslContext;
				sslContext = SSLContext.getInstance("SSL");
				// A null key manager means no client certificate is offered.
				sslContext.init(null, new TrustManager[]{customTm}, new SecureRandom());

				// Create an ssl socket factory with our custom trust manager
				SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
				// Tell the URLConnection to use a SocketFactory from our SSLContext
				HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
			} catch (Exception e) {
				Log.e("SMART_LIB", "Error in InitObrorixHttps", e);
			}
		} catch (Exception e) {
			Log.e("SMART_LIB", "Error in InitObrorixHttps", e);
		} finally {
			initialized = true;
		}
	}

	//trust the SSL certificates of the platform and, once initHttps has run, of the Obrorix keystore
	public static void trustAllCertificates() {

		// Install the trust manager created by initHttps, or the platform default one
		SSLContext sc = null;
		try {
			TrustManager[] trustManagers;
			if (obrorixTrustManager != null) {
				trustManagers = new TrustManager[]{obrorixTrustManager};
			} else {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				trustManagers = tmf.getTrustManagers();
			}
			sc = SSLContext.getInstance("SSL");
			sc.init(null, trustManagers, new java.security.SecureRandom());
			// This replaces the process-wide default factory, so it affects every
			// HttpsURLConnection opened afterwards.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}

		//host names are checked by the default host name verifier
	}

}
