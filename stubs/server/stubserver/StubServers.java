// Stands in for the machines the app talks to: starts, once per JVM, the back-end server (HTTPS on
// 127.0.0.1:443, key store from -Dstubs.keyStore / -Dstubs.password) and the site devices (HTTP,
// seed.json "devices"), all over one Store loaded from stubs/server/seed.json.
package stubserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class StubServers
{
	private static boolean started;

	public static synchronized void start()
	{
		if (started) return;
		System.setProperty("java.awt.headless", "true");
		final Exception[] failure = { null };
		// A thread is a daemon when the thread that makes it is one: the servers' threads are made from this one.
		Thread starter = new Thread(() -> { try { Bind(); } catch (Exception e) { failure[0] = e; } });
		starter.setDaemon(true);
		starter.start();
		try { starter.join(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
		if (failure[0] != null) throw new IllegalStateException("The stand-in servers did not start", failure[0]);
		started = true;
	}

	private static void Bind() throws Exception
	{
		Store.Load("stubs/server/seed.json");
		char[] password = System.getProperty("stubs.password", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stubs.keyStore", "target/stubs-key.p12"))) { keys.load(in, password); }
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		// Robolectric later puts Conscrypt first among the JVM's security providers; the JDK's TLS classes
		// must set themselves up before that.
		ssl.createSSLEngine();
		HttpsServer backend = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		backend.setHttpsConfigurator(new HttpsConfigurator(ssl));
		Serve(backend, new Backend());
		for (JSONObject device : Store.List(Store.db, "devices"))
			Serve(HttpServer.create(new InetSocketAddress(device.getString("address"), device.getInt("port")), 0), new Device(device.getString("site")));
	}

	private static void Serve(HttpServer server, HttpHandler handler)
	{
		server.createContext("/", handler);
		server.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task); thread.setDaemon(true); return thread; }));
		server.start();
	}
}
