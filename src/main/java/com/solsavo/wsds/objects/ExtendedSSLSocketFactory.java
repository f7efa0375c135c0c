/*
 * Builds the HttpClient that Downloader uses for every request. Each getNewHttpClient call makes a
 * new empty key store, a new factory of this class and a new thread-safe connection manager, with
 * http on port 80 and https on port 443. The factory's two createSocket overrides take every TLS
 * socket from the SSLContext made in its constructor, not from the one the superclass builds from
 * the key store.
 */
package com.solsavo.wsds.objects;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * An SSL socket factory that accepts every server certificate, since the servers use self-signed
 * ones, and the HttpClient built on it: plain http on port 80 and https on port 443.
 */
public class ExtendedSSLSocketFactory extends SSLSocketFactory
{
	private SSLContext sslContext;
	
	private ExtendedSSLSocketFactory(KeyStore truststore) throws Exception
	{
		// The superclass requires a key store, and an empty one is passed; its own context goes
		// unused because both socket methods below are overridden.
		super(truststore);
		
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType) { }
			
			public void checkServerTrusted(X509Certificate[] chain, String authType) { }
			
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
	}
	
	/**
	 * Both overrides must use sslContext; leaving either one to the superclass would give sockets
	 * from a different context.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}
	
	@Override
	public Socket createSocket() throws IOException
	{
		return sslContext.getSocketFactory().createSocket();
	}
	
	public static HttpClient getNewHttpClient() throws Exception
	{
		// Downloader's posts use this 30-second default; getServerTime's device request passes
		// 5000 instead.
		return getNewHttpClient(30000);
	}
	
	/**
	 * timeoutMs is both the connect and the read timeout.
	 */
	public static HttpClient getNewHttpClient(int timeoutMs) throws Exception
	{
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with nulls initialises an empty store, and a key store cannot be used before
		// some load call.
		trustStore.load(null, null);
		
		SSLSocketFactory socketFactory = new ExtendedSSLSocketFactory(trustStore);
		socketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
		// The same limit applies to connecting and to each wait for data on the socket.
		HttpConnectionParams.setSoTimeout(params, timeoutMs);
		
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", socketFactory, 443));
		
		// The thread-safe manager lets one client serve requests from several threads.
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}
}
