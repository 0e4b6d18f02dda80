/*
 * Runs one Volley portal call against a local HTTPS server. Before each test, startPortal loads
 * the PKCS12 key store and binds a server with a single context. That context's handler records
 * the URL-decoded request body in posted and replies with whatever answer holds at that moment. A
 * test sets answer first, then calls setTempStorageState, which drives the main looper until one
 * of the callbacks stores a result. stopPortal closes the server after each test, so every test
 * binds port 443 afresh.
 */
package fi.dallatra.ape.volley;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A portal call through Volley: the JSON posted as the form field "json", a JSON array back to
 * onSuccess, any other answer to onError. The portal is a small HTTPS server with the back-end
 * stand-in's certificate on portal-two.example:443.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VolleyRequestsTest {

	private HttpsServer portal;
	/**
	 * Both fields are volatile because the test thread writes answer and reads posted, while the
	 * server's handler thread does the reverse.
	 */
	private volatile String answer;
	private volatile String posted;

	@Before
	public void startPortal() throws Exception {
		char[] pass = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server/backend.p12")) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source select the defaults; the server only needs
		// its own key to present.
		tls.init(kmf.getKeyManagers(), null, null);
		portal = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("portal-two.example"), 443), 0);
		portal.setHttpsConfigurator(new HttpsConfigurator(tls));
		portal.createContext("/ajax/Android/setTempStorageState.php", ex -> {
			// The whole form body is decoded, so posted holds every field; the test compares only
			// the part before the first ampersand.
			posted = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), UTF_8), UTF_8);
			// The answer is read per request, so changing it between calls changes the next reply.
			byte[] out = answer.getBytes(UTF_8);
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		portal.start();
	}

	@After
	public void stopPortal() {
		portal.stop(0);
	}

	/** Runs the main looper, where Volley delivers, until the callback has had the result. */
	private static Object setTempStorageState(int state, int storageId) throws InterruptedException {
		// The reference stays null until either callback runs, and the wait loop below polls it.
		AtomicReference<Object> result = new AtomicReference<>();
		VolleyRequests.setTempStorageState(new VolleyRequests.VolleyCallback() {
			@Override
			public void onSuccess(JSONArray array) {
				result.set(array);
			}

			@Override
			public void onError(VolleyError e) {
				result.set(e);
			}
		}, RuntimeEnvironment.getApplication(), state, storageId);
		long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
		while (result.get() == null) {
			assertTrue("no answer from Volley", System.nanoTime() < deadline);
			// idleFor runs the tasks queued on the main looper, which is where Volley posts the
			// callback.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The real sleep gives Volley's network thread wall-clock time between looper turns.
			Thread.sleep(20);
		}
		return result.get();
	}

	@Test
	public void arrayAnswerReachesOnSuccessAnyOtherOnError() throws Exception {
		answer = "[{\"result\":1}]";
		Object result = setTempStorageState(1, 7);
		// For state 1 and storage id 7, the first form field decodes to json={"state":1,"id":7}.
		assertEquals("json={\"state\":1,\"id\":7}", posted.split("&")[0]);
		assertEquals(1, ((JSONArray) result).getJSONObject(0).getInt("result"));

		// A JSON object instead of an array is expected to end up in onError as a ParseError.
		answer = "{\"result\":1}";
		result = setTempStorageState(1, 7);
		// The failure message prints the result, which shows what arrived if it is not a
		// ParseError.
		assertTrue(String.valueOf(result), result instanceof ParseError);
	}
}
