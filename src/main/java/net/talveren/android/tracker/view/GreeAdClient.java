/*
 * Sends an ad request as an HTTP POST with a body-hash signature header, reads the reply as UTF-8
 * JSON and turns it into a GreeAdResponse. execute builds the URL. getContents does the network
 * exchange and returns the raw body. handleResponse checks the result field before storing the
 * JSON in the response. Each failure leaves execute as a GreeAdException whose error code
 * separates network, server, parse and status errors. For https URLs, a nested hostname verifier
 * wraps the browser-compatible one and retries wildcard common names.
 */
package net.talveren.android.tracker.view;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import net.talveren.android.tracker.utility.GreeApiRequest;
import net.talveren.android.tracker.utility.TrackerLog;
import net.talveren.android.tracker.utility.Url;
import net.talveren.android.tracker.utility.Util;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class GreeAdClient {

    /**
     * In milliseconds, so a connection has ten seconds to be established; no read timeout is set
     * in this class.
     */
    public static final int CONNECT_TIMEOUT = 10000;

    public GreeAdClient() {
        TrackerLog.enter();
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter( CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout( httpParams, CONNECT_TIMEOUT );
        TrackerLog.exit();
    }

    private String getContents( String urlStr, GreeApiRequest request ) throws IOException, GreeAdException {
        TrackerLog.enter();

        URL url = new URL( urlStr );
        HttpURLConnection urlConnection;
        if( urlStr.startsWith( "https" ) ) {
            // This sets a JVM-wide system property, so keep-alive is turned off for every later
            // connection in the process, not only this one.
            System.setProperty("http.keepAlive", "false");
            urlConnection = (HttpsURLConnection)url.openConnection();
            ((HttpsURLConnection)urlConnection).setHostnameVerifier(new WildcardDomainVerifier( SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER ));
        } else {
            urlConnection = (HttpURLConnection)url.openConnection();
        }
        urlConnection.setRequestMethod("POST");

        // Headers come from the request under the adrequest key. All request properties must be
        // set before connect, because the connection rejects changes after that.
        for (Map.Entry<String, String> entry : request.getHeader("adrequest").entrySet()) {
            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        // The signature is hashed from the same body string that is written below, so the header
        // and the body must not diverge.
        urlConnection.setRequestProperty("X-GREE-Tracker-Signature", Util.generateBodyHash(request.getBody()));
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setConnectTimeout( CONNECT_TIMEOUT );
        urlConnection.connect();
        TrackerLog.d(request.getBody());

        OutputStream os = urlConnection.getOutputStream();
        // Getting the output stream after connect is allowed, and the body is sent as UTF-8 bytes.
        os.write(request.getBody().getBytes("UTF-8"));
        os.close();

        // Only exactly 200 passes; a 201 or 204, for example, also becomes SERVER_ERROR before any
        // body is read.
        if ( HttpURLConnection.HTTP_OK != urlConnection.getResponseCode() ) {
            throw new GreeAdException("", GreeApiRequest.ErrorCode.SERVER_ERROR );
        }

        Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
        String headers = "";
        // Each header becomes a line such as key:[value1, value2] ending in CRLF; the text is used
        // only for the debug log.
        for(String key : headerFields.keySet()){
            headers += key + ":" + headerFields.get(key) + "\r\n";
        }
        TrackerLog.d( "Response - header : " + headers);

        InputStream response = urlConnection.getInputStream();
        String body = "";
        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
        byte[] data = new byte[8192];
        int readSize;
        // read returns -1 at end of stream. Chunks of up to 8192 bytes build up in tmp and are
        // decoded only once at the end, so a multi-byte character split across chunks stays whole.
        while(( readSize = response.read(data,0,data.length)) >= 0) {
            tmp.write(data, 0, readSize);
        }
        // An empty body leaves the result empty, and execute then fails to parse it as JSON.
        if (tmp.size() > 0) {
            body = new String(tmp.toByteArray(), "UTF-8");
            TrackerLog.d("Response - body : " + body + "(" + tmp.size() + ")");
            TrackerLog.exit(body);
        } else {
            TrackerLog.exit();
        }

        return body;
    }

    private void handleResponse( GreeAdResponse apiResponse, GreeApiRequest apiRequest, JSONObject jsonResponse ) throws GreeAdException {
        TrackerLog.enter();
        try {
            // getString throws JSONException when result is missing, and the catch below maps that
            // to VERSION_TOO_LOW, the same code as a parse failure.
            String status = jsonResponse.getString( "result" );
            // Any value other than exactly OK, including a different letter case, becomes
            // INVALID_REQUEST, and the JSON is logged.
            if ( !status.equals( "OK" ) ) {
                TrackerLog.e(jsonResponse.toString());
                throw new GreeAdException( "status error", GreeApiRequest.ErrorCode.INVALID_REQUEST );
            }
            // Reached only for an OK result, so apiResponse holds nothing on every error path.
            apiResponse.putResponse( jsonResponse );
        }
        catch ( JSONException ex ) {
            ex.printStackTrace();
            throw new GreeAdException( ex, GreeApiRequest.ErrorCode.VERSION_TOO_LOW );
        }
        TrackerLog.exit();
    }

    public GreeAdResponse execute( GreeApiRequest apiRequest ) throws GreeAdException {
        TrackerLog.enter();

        GreeAdResponse apiResponse = new GreeAdResponse();

        String urlStr = Url.getGreeTrackingEndpoint() + "v1.0/adrequest";
        String responseBody = "";
        try {
            // A GreeAdException raised for a non-200 status or a bad result field is not caught
            // here and reaches the caller unchanged.
            responseBody = getContents(urlStr, apiRequest );
            JSONObject jsonResponse = new JSONObject( responseBody );
            handleResponse( apiResponse, apiRequest, jsonResponse );
        }
        catch ( JSONException ex ) {
            TrackerLog.e("not a json object...: "+responseBody);
            throw new GreeAdException( ex, GreeApiRequest.ErrorCode.VERSION_TOO_LOW );
        }

        catch ( IOException ex ) {
            ex.printStackTrace();
            // Covers connection, timeout and stream failures, including a failed hostname check on
            // https.
            throw new GreeAdException( ex, GreeApiRequest.ErrorCode.NETWORK_ERROR );
        }

        TrackerLog.exit( apiResponse.getString() );

        return apiResponse;
    }

    class WildcardDomainVerifier extends AbstractVerifier {
        private final X509HostnameVerifier delegate;

        public WildcardDomainVerifier(final X509HostnameVerifier delegate) {
            super();
            this.delegate = delegate;
        }

        @Override
        public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
            try {
                delegate.verify(host, cns, subjectAlts);
            } catch (SSLException e) {
                boolean isOk = false;
                for (String cn : cns) {
                    if(cn.startsWith("*.")) {
                        try {
                            delegate.verify(host, new String[]{cn.substring(2)}, subjectAlts);
                            isOk = true;
                        } catch (Exception excp) {
                            // Ignore fail.
                        }
                    }
                }
                if(!isOk) throw e;
            }
        }
    }
}
