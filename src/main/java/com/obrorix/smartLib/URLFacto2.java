/*
 * Wraps one HttpURLConnection in a staged builder so a request is built in a fixed order:
 * builder(url), addRequestMethod, addBasicAuth, an optional body through addJsonData or
 * addStringData, connect, then getString to read the reply. Each stage returns the same Builder
 * typed as the next stage interface, so only the calls allowed at that point are offered. URL, I/O
 * and encoding failures are rethrown as ObrorixUnexpectedException. A Builder is single-use
 * because getString always disconnects its connection.
 */
package com.obrorix.smartLib;

import android.util.Base64;
import android.util.Log;

import com.obrorix.smartLib.exceptions.ErrorCodes;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.BasicAuth;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class URLFacto2  {

    private static final boolean LOG = false;

    private static final String TAG = "URLFacto2";
    public static RequestStep builder(String pUrl) throws ObrorixUnexpectedException {
        return new Builder(pUrl);
    }

    // Liste des methodes disponible
    public enum RequestMethods{
        HEAD,
        POST,
        PUT,
        GET;
    }

    /**
     * The constant name is written as the form field name in addJsonData, for example
     * json_data=..., so renaming a constant changes the request sent.
     */
    public enum WriteType {
        json_data,
        json_header;
    }

    public static class Builder implements RequestStep, JsonStep, BasicAuthStep, Build {

        private final HttpURLConnection mHttp;

        private Builder(String pUrl) throws ObrorixUnexpectedException {
            try {
                URL url = new URL(pUrl);
                // instrument returns Object, hence the cast. A URL whose connection is not HTTP
                // fails here with ClassCastException, which is not caught.
                mHttp = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                // Fifteen seconds for opening the connection and fifteen for each read; expiry
                // shows up as an IOException in connect, addStringData or getString.
                mHttp.setConnectTimeout(15000);
                mHttp.setReadTimeout(15000);
            } catch (MalformedURLException e) {
                throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_MALFORMED_URL, TAG, "url est invalide : [" + pUrl + "]", e);
            } catch (IOException e) {
                throw new ObrorixUnexpectedException(3, TAG, e);
            }
        }

        @Override
        public BasicAuthStep addRequestMethod(RequestMethods pMethod) throws ObrorixUnexpectedException {
            try {
                // setRequestMethod throws ProtocolException for a name HTTP does not accept or
                // once the connection is open, so this must come before any body or connect.
                mHttp.setRequestMethod(pMethod.name());
                mHttp.setDoInput(true);
                // Only POST and PUT carry a body: output on a GET turns it into a POST, and a HEAD fails.
                mHttp.setDoOutput(pMethod == RequestMethods.POST || pMethod == RequestMethods.PUT);
                mHttp.setUseCaches(false);
                // setDefaultUseCaches changes the default for URLConnections created afterwards in
                // the process, not only for this one.
                mHttp.setDefaultUseCaches(false);
                return this;
            } catch (ProtocolException e) {
                throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_PROTOCOL, TAG, e);
            }
        }

        @Override
        public JsonStep addBasicAuth(final BasicAuth pBasicAuth) {
            // With null, no Authenticator is set and none of the three headers below is added, so
            // the request goes out with the connection's defaults.
            if (pBasicAuth == null) {
                return this;
            }
            // This replaces the process-wide default Authenticator, so it also sees challenges on
            // later connections; it answers only those from this request's host.
            final String host = mHttp.getURL().getHost();
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    if (!host.equalsIgnoreCase(getRequestingHost())) {
                        return null;
                    }
                    return new PasswordAuthentication(
                            pBasicAuth.getLogin(),
                            pBasicAuth.getPassword().toCharArray());
                }
            });

            String userAgent = ObrorixUtil.getUserAgent();
            // The header carries the credentials on the first request; its value is Base64 of
            // pBasicAuth.toString() in the default charset, UTF-8 on Android, while the
            // Authenticator above uses getLogin and getPassword instead.
            String encodup = "Basic " + Base64.encodeToString(pBasicAuth.toString().getBytes(), Base64.NO_WRAP);
            mHttp.setRequestProperty("User-Agent", userAgent);
            mHttp.setRequestProperty("Authorization", encodup);
            // Form encoding matches the name=value body that addJsonData writes; it is set only
            // when credentials are given.
            mHttp.setRequestProperty("Content-type","application/x-www-form-urlencoded;charset=UTF-8");
            return this;
        }

        /**
         * getOutputStream opens the connection if needed, so a later connect() is ignored; it
         * needs setDoOutput(true), which addRequestMethod sets only for POST and PUT, and any
         * failure here is reported as API_CONNECTION_ERROR. Null data writes nothing.
         */
        @Override
        public Connect addStringData(String pWriteData) throws ObrorixUnexpectedException {
            if (pWriteData == null) {
                return this;
            }
            try {
                OutputStreamWriter out = new OutputStreamWriter(mHttp.getOutputStream(),"UTF-8");
                out.write(pWriteData);
                out.flush();
                out.close();
                return this;
            } catch (IOException e) {
                throw new ObrorixUnexpectedException(ErrorCodes.API_CONNECTION_ERROR, TAG, "Il semble qu'il n'y ait pas internet", e);
            }
        }

        @Override
        public Connect addJsonData(JSONObject pJsonObject, WriteType pType) throws ObrorixUnexpectedException {
            try {
                // Example: json_data with {"a":1} gives json_data=%7B%22a%22%3A1%7D; the whole
                // body is this single field.
                String lStringData = pType.name() + "=" + URLEncoder.encode(pJsonObject.toString(), "UTF-8");
                addStringData(lStringData);
            } catch (UnsupportedEncodingException e) {
                throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_UNSUPPORTED_ENCODING, TAG, e);
            }

            return this;
        }

        @Override
        public Build connect() throws ObrorixUnexpectedException {
            try {
                mHttp.connect();
                return this;
            } catch (IOException e) {
                throw new ObrorixUnexpectedException(ErrorCodes.API_CONNECTION_ERROR, TAG, "Connexion Timeout", e);
            }
        }

        /**
         * Reads the body line by line and appends \n after each line, so CRLF endings become \n
         * and a non-empty body always ends in a newline. For HTTP error statuses getInputStream
         * throws, reported as API_CONNECTION_ERROR with the URL; the finally block disconnects in
         * every case.
         */
        @Override
        public String getString() throws ObrorixUnexpectedException{
            try {
                StringBuilder lBuilder = new StringBuilder();
                BufferedReader lReader = new BufferedReader(new InputStreamReader(mHttp.getInputStream(),"UTF-8"));
                String line;
                while ((line = lReader.readLine()) != null) {
                    lBuilder.append(line);
                    lBuilder.append("\n");
                }
                lReader.close();
                mHttp.getInputStream().close();

                // Encodes with the default charset and decodes as UTF-8; on Android both are
                // UTF-8, so the text comes back unchanged.
                String lOut = new String(lBuilder.toString().getBytes(), Charset.forName("UTF-8"));
                if (LOG) Log.d(TAG, "Log : " + lOut);
                return lOut;
            } catch (IOException e) {
                throw new ObrorixUnexpectedException(ErrorCodes.API_CONNECTION_ERROR, TAG, "Read Timeout. Url = [" + mHttp.getURL() + "]", e);
            } finally {
                mHttp.disconnect();
            }
        }
    }

    /**
     * Extends Connect, so the shortest chain is builder(url).connect().getString(), which sends a
     * GET, the HttpURLConnection default.
     */
    public interface RequestStep extends Connect {
        BasicAuthStep addRequestMethod(RequestMethods pMethod) throws ObrorixUnexpectedException;
    }

    /**
     * Does not extend Connect: once a method is chosen, addBasicAuth must be called, with null
     * when no credentials are wanted.
     */
    public interface BasicAuthStep {
        JsonStep addBasicAuth(BasicAuth pBasicAuth);
    }

    /**
     * Extends Connect so the body is optional; both data methods return Connect, so at most one
     * body can be written.
     */
    public interface JsonStep extends Connect{
        Connect addJsonData(JSONObject pJsonObject, WriteType pType) throws ObrorixUnexpectedException;
        Connect addStringData(String pDataString) throws ObrorixUnexpectedException;
    }

    public interface Connect {
        Build connect() throws ObrorixUnexpectedException;
    }

    public interface Build {
        String getString() throws ObrorixUnexpectedException;
    }
}
