package com.obrovio.webservice;

import android.os.Build;
import android.util.Log;

import com.obrovio.utils.IOUtil;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.objects.WebServiceParam;
import com.obrovio.webservice.objects.WebServiceParamList;
import com.obrovio.webservice.responses.fault.Fault;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Call web service.
 */
public class WebService {

    private static final int CONNECTION_RETRY_ATTTEMPTS = 10;

    int DEFAULT_CONNECTION_TIMEOUT = Configuration.getConnectionTimeout();
    int DEFAULT_READ_TIMEOUT = Configuration.getReadTimeout();
    boolean TRUST_ALL_CERTS = Configuration.isTrustAllCerts();

    /**
     * The url of the service
     */
    String mUrl;

    /**
     * The namespace of the service
     */
    String mNamespace;

    /**
     * Name of contract
     */
    String mContracName;

    /**
     * Constructor
     *
     * @param url           url of the service
     * @param namespace     namespace of the service
     * @param contracName   name of contract
     */
    public WebService(String url, String namespace, String contracName) {
        this.mUrl = url;
        this.mNamespace = namespace;
        this.mContracName = contracName;
    }

    /**
     * Gets the url of the service
     * @return  the url of the service
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Sets the url of the service
     * @param url   the url
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Gets the namespace of the web service
     * @return the namespace
     */
    public String getNamespace() {
        return mNamespace;
    }

    /**
     * Sets the namespace of the web service
     * @param namespace the namespace
     */
    public void setNamespace(String namespace) {
        mNamespace = namespace;
    }

    /**
     * Invokes a call to the web service
     *
     * @param request           the request to be called
     * @param methodName        the method name
     * @return  the response from the call
     * @throws SoapException
     * @throws IOException
     */
    protected EnvelopeResponse invoke(EnvelopeRequest request, String methodName) throws SoapException, IOException {
        return invoke(request, methodName, 0);
    }

    /**
     * Invokes a call to the web service
     *
     * @param request           the request to be called
     * @param methodName        the method name
     * @param retries           number of retries already made after connection errors
     * @return  the response from the call
     * @throws SoapException
     * @throws IOException
     */
    private EnvelopeResponse invoke(EnvelopeRequest request, String methodName, int retries) throws SoapException, IOException {
        // Logging
        Log.d("WebService", methodName);

        // Working
        HttpURLConnection urlConnection = null;
        try {
            // Create HttpUrl Connection
            String stringRequest = request.makeRequest();
            urlConnection = (HttpURLConnection) new URL(mUrl).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-type",
                    "text/xml; charset=utf-8");
            urlConnection.setRequestProperty("SOAPAction", getSoapAction(methodName));
            // A chunk length of 0 requests the default chunk size, so the request is streamed
            // without a Content-Length header.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setDoOutput(true);

            // Set the timeouts
            urlConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);

            // Trust All Certificates
            if (TRUST_ALL_CERTS)
                trustAllCerts(urlConnection);

            // The socket factory has to be set before getOutputStream opens the connection;
            // setting it later has no effect. It is set after trustAllCerts, which would otherwise
            // replace it on old devices; both trust the platform's default store.
            enableTLSIfNecessary(urlConnection);

            // Call WebService
            postData(urlConnection.getOutputStream(), stringRequest.getBytes());
            String response = "";
            // HttpURLConnection throws FileNotFoundException from getInputStream for some error
            // statuses; the body is then read from the error stream so a SOAP Fault in it can
            // still be parsed.
            try {
                // HTTP OK
                response = retrieveData(urlConnection.getInputStream());
            } catch (FileNotFoundException e) {
                // HTTP NON-OK
                response = retrieveData(urlConnection.getErrorStream());
                // Throw Exception
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    // A 404 is rethrown as the FileNotFoundException, which is an IOException, so
                    // the retry handler below catches it.
                    throw e;
                }
            }

            // Http handled response
            int responseCode = urlConnection.getResponseCode();

            // Redirect
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                // The Location header replaces mUrl for this instance, so later calls also go to
                // the new address. The redirected call goes through the two-argument overload,
                // which restarts the retry count at zero.
                mUrl = urlConnection.getHeaderField("Location");
                Log.i("WebService", "Redirect: "+mUrl);
                return invoke(request, methodName);
            }

            // Server busy, error 503
            if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                // A 503 body is not stripped of namespaces, so this finds "<Body>" only when the
                // server sends it without a prefix; otherwise the fault text is empty.
                String strResponse = getResponse(response);
                throw new SoapException(new Fault(String.valueOf(responseCode), strResponse, null));
            }

            // Prepare response
            String clearString = clearNamespaces(response);
            // The tag search is literal, so the namespaces must be cleared first; after that
            // "<soap:Body>" matches as "<Body>".
            String strResponse = getResponse(clearString);
            Log.d("RESPONSE", strResponse);
            WebServiceParamList headers = getHeaders(clearString);
            // Create Response with prepared data
            EnvelopeResponse envelopeResponse = new EnvelopeResponse();
            envelopeResponse.setResponse(strResponse);
            envelopeResponse.setHeaders(headers);

            // Throw exception if there is a Fault
            if (ifError(strResponse)) {
                // Let's throw an exception on error
                Fault error = getFault(strResponse);
                throw new SoapException(error);
            }

            // Return Response
            return envelopeResponse;
        } catch (IOException e) {
            // Up to ten retries follow the first attempt (retries 0 through 9) before the
            // IOException is rethrown. Each retry resends the whole request, including after
            // read timeouts and HTTP 404.
            if (retries < CONNECTION_RETRY_ATTTEMPTS) {
                try {
                    // Waits half a second between attempts; an interruption is only logged, and
                    // the retry still goes ahead.
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                e.printStackTrace();

                return invoke(request, methodName, retries + 1);
            } else {
                throw e;
            }
        } finally {
            // Disconnect
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Gets SOAPAction from methodName
     * @param methodName name of method
     * @return SOAPAction from methodName
     */
    private String getSoapAction(String methodName) {
        // Construct SOAPAction
        String path = mNamespace;
        if (!path.endsWith("/")) {
            path += "/";
        }
        path = path.concat(mContracName).concat("/").concat(methodName);
        return path;
    }

    /**
     * Writes the data to the stream
     * @param outputStream  the stream
     * @param out           the data to be written
     * @throws IOException
     */
    private void postData(OutputStream outputStream, byte[] out) throws IOException {
        // Closing the buffered wrapper also closes the connection's output stream, which ends the
        // chunked request body.
        OutputStream os = new BufferedOutputStream(outputStream);
        os.write(out);
        os.flush();
        os.close();
    }

    /**
     * Retrieve data from webservice.
     * @param input the input stream
     * @return the data from webservice
     * @throws IOException
     */
    private String retrieveData(InputStream input) throws IOException {
        return IOUtil.streamToString(input);
    }

    /**
     * Removes xml namespaces
     * @param xml the xml
     * @return the result
     */
    private String clearNamespaces(String xml) {
        String result = xml;
        // Prefixes are removed only from element names. Prefixed attributes such as xmlns:x are
        // left unchanged.
        result = result.replaceAll("<\\w*:", "<");
        result = result.replaceAll("</\\w*:", "</");
        return result;
    }

    /**
     * Get body message from returned xml string content
     *
     * @param xml  the xml
     * @return the body message
     */
    private String getResponse(String xml) {
        // If either tag is missing, the index is -1 and substring throws; the catch turns this
        // into an empty string. The search stops at the first "</Body>".
        Matcher m = Pattern.compile("<Body(\\s[^>]*)?>").matcher(xml);
        int startBodyIndex = m.find() ? m.end() : -1;
        int endBodyIndex = xml.indexOf("</Body>");
        try {
            // The body starts after the opening tag, which may carry attributes.
            return xml.substring(startBodyIndex, endBodyIndex);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Get header message from returned xml string content
     *
     * @param xml  the xml
     * @return the header message
     */
    private String getHeader(String xml) {
        int startHeaderIndex = xml.indexOf("<Header>");
        int endHeaderIndex = xml.indexOf("</Header>");
        try {
            // The offset 8 is the length of "<Header>".
            return xml.substring(startHeaderIndex + 8, endHeaderIndex);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds one WebServiceParam for each property that the Serializer parses from the header
     * text; an empty header gives an empty list.
     */
    private WebServiceParamList getHeaders(String xml) {
        String data = getHeader(xml);
        Serializer serializer = new Serializer();
        serializer.fromXML(data);

        WebServiceParamList headers = new WebServiceParamList();
        ArrayList<Serializer.SerializedNode> nodes = serializer.getPropertyList();
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                headers.add(new WebServiceParam(node.name, node.value));
            }
        }
        return headers;
    }

    /**
     * @param xml   returned information
     * @return  false if fault not find in message, otherwise true
     */
    private boolean ifError(String xml) {
        // The greedy group spans from the first "<Fault>" to the last "</Fault>"; only whether a
        // match exists is used.
        Pattern p = Pattern.compile("<Fault>((.|\\n)*)</Fault>");
        Matcher m = p.matcher(xml);
        return m.find();
    }

    /**
     *
     * Parser used error.
     *
     * @param xml    returned xml
     * @return      the Fault return from web service
     */
    private Fault getFault(String xml) {
        Serializer serializer = new Serializer();
        Fault fault = new Fault();
        // The false argument is passed to Serializer.fromXML; its effect is defined by Serializer.
        serializer.fromXML(xml, false);
        fault.deserialize(serializer.getPropertyList());
        return fault;
    }

    private void enableTLSIfNecessary(HttpURLConnection connection) {
        // If api 19 or lower and HttpsURLConnection, enable tls protocol
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && connection instanceof HttpsURLConnection) {
            try {
                ((HttpsURLConnection) connection).setSSLSocketFactory(new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an SSLContext from the platform's default trust managers and installs its socket
     * factory on HTTPS connections. Any GeneralSecurityException is silently ignored and the
     * default factory stays in place.
     */
    private void trustAllCerts(HttpURLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            // Install the platform's default trust managers
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's default trust store.
                tmf.init((KeyStore) null);
                TrustManager[] trustManagers = tmf.getTrustManagers();

                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustManagers, new SecureRandom());
                ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
            } catch (GeneralSecurityException e) {
            }
        }
    }
}
