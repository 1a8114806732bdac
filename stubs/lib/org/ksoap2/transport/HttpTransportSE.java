/*
 * Stand-in for ksoap2's HttpTransportSE (ksoap2 is not served by a reachable registry): posts
 * the envelope as SOAP 1.1 over HttpURLConnection and reads the reply into it.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Posts the envelope's XML with a quoted SOAPAction and 20-second timeouts, then reads the reply,
 * or the error body from status 400 up, into the envelope.
 */
public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try {
            OutputStream out = connection.getOutputStream();
            out.write(envelope.write().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + status);
            }
            envelope.read(in);
        } finally {
            connection.disconnect();
        }
    }
}
