/*
 * start copies two stub files from the working folder's stubs into a new root's Resources/bin and
 * hands the servlet mocked config and context objects, so the root and the init-params come from
 * the caller, then calls init as a container would. get and post build mock requests and pass them
 * to call, which runs service and records sendError, the content type and the body bytes in an
 * Answer. register and token apply the registration protocol's crypto from the calling server's
 * side, so a test can authenticate. page lazily starts one shared HTTP server and adds one path to
 * it on each call.
 */
package coldfusion.pdf.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import coldfusion.pdf.service.remote.PDFGServlet;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Starts PDFGServlet as its container would, in a new servlet root that holds the converter, calls
 * it with mock requests as a calling server would, and serves pages to convert on 127.0.0.1.
 */
final class PDFGServletHarness {

	/** What the servlet answered. */
	static final class Answer {
		/**
		 * Only sendError changes this, so a servlet that reports no error reads as 200.
		 */
		int status = HttpServletResponse.SC_OK;
		/**
		 * Set only by the two-argument sendError; it stays null otherwise.
		 */
		String message;
		String contentType;
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
	}

	/**
	 * Made on the first page call and shared, so every page of a run is on the same port.
	 */
	private static HttpServer pageServer;

	static PDFGServlet start(Map<String, String> initParams) throws Exception {
		// Each start gets a new root, so each servlet has its own Resources/bin and logs.
		Path root = Files.createTempDirectory("pdfg-root");
		Path bin = Files.createDirectories(root.resolve("Resources").resolve("bin"));
		// The relative "stubs" path is resolved against the working folder of the test run.
		for (String name : new String[] { "HTML2PDFConverter.sh", "HTML2PDFConverter.java" })
			Files.copy(Paths.get("stubs", name), bin.resolve(name));
		// The script must be executable for the converter to run.
		bin.resolve("HTML2PDFConverter.sh").toFile().setExecutable(true);
		ServletContext context = mock(ServletContext.class);
		// Only the root path is stubbed; getRealPath for any other path returns Mockito's default
		// null.
		when(context.getRealPath("/")).thenReturn(root.toString());
		ServletConfig config = mock(ServletConfig.class);
		when(config.getServletContext()).thenReturn(context);
		// A name missing from the map gives null, as an unset init-param would, and
		// CFPDFGRemoteServiceManager then leaves that setting at its default.
		when(config.getInitParameter(anyString())).thenAnswer(i -> initParams.get(i.getArgument(0)));
		PDFGServlet servlet = new PDFGServlet();
		servlet.init(config);
		return servlet;
	}

	static Answer get(PDFGServlet servlet, String uri) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getMethod()).thenReturn("GET");
		when(request.getRequestURI()).thenReturn(uri);
		return call(servlet, request);
	}

	/** A POST with the given parameter names and values, in turn. */
	static Answer post(PDFGServlet servlet, String... params) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		// Arguments pair up as name then value: post(s, "action", "register") gives
		// {action=register}. An odd count throws, and a repeated name keeps its last value.
		for (int i = 0; i < params.length; i += 2)
			values.put(params[i], params[i + 1]);
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getMethod()).thenReturn("POST");
		// Parameters that were not given read as null.
		when(request.getParameter(anyString())).thenAnswer(i -> values.get(i.getArgument(0)));
		return call(servlet, request);
	}

	private static Answer call(PDFGServlet servlet, HttpServletRequest request) throws Exception {
		Answer answer = new Answer();
		HttpServletResponse response = mock(HttpServletResponse.class);
		// sendError is void, so the value of the assignment in the lambda is ignored.
		doAnswer(i -> answer.status = i.getArgument(0)).when(response).sendError(anyInt());
		doAnswer(i -> {
			answer.message = i.getArgument(1);
			return answer.status = i.getArgument(0);
		}).when(response).sendError(anyInt(), any());
		doAnswer(i -> answer.contentType = i.getArgument(0)).when(response).setContentType(any());
		// Every byte the servlet writes lands in answer.body; the stream is always ready, so no
		// write listener is needed.
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) {
				answer.body.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		});
		// HttpServlet.service dispatches by the mocked method name to the GET or POST handler.
		servlet.service(request, response);
		return answer;
	}

	static KeyPair rsaKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** Registers the server and returns the session id that the answer holds. */
	static long register(PDFGServlet servlet, String serverId, KeyPair keys) throws Exception {
		Answer answer = post(servlet, "action", "register", "serverid", serverId,
				"publickey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		assertEquals(HttpServletResponse.SC_OK, answer.status);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		// The answer body is the session id RSA encrypted with the public key; decrypted it must
		// be exactly 8 bytes.
		byte[] sessionId = rsa.doFinal(answer.body.toByteArray());
		assertEquals(8, sessionId.length);
		// ByteBuffer reads big-endian by default, so the 8 bytes become the long in their sent
		// order.
		return ByteBuffer.wrap(sessionId).getLong();
	}

	/** An auth token as the README tells a calling server to make it. */
	static String token(long sessionId) throws Exception {
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		// The key is SHA-256 of the id in decimal: session id 42 hashes the two bytes "42".
		byte[] key = MessageDigest.getInstance("SHA-256").digest(Long.toString(sessionId).getBytes(StandardCharsets.UTF_8));
		Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		// The plaintext is fixed; only a token sealed with the right key passes the GCM tag check
		// in PDFgCryptoUtils.decrypt.
		byte[] sealed = aes.doFinal("calling server".getBytes(StandardCharsets.UTF_8));
		// Layout is IV, then ciphertext and tag: 12 + 14 + 16 = 42 bytes for "calling server",
		// which is 56 Base64 characters.
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
	}

	static String conversionRequest(String sourceURL) {
		// The URL goes in unescaped between single quotes, and the request ends in
		// </PDFOperation>, where the remote manager inserts its OutputFile setting.
		return "<PDFConversion><PDFOperation name='ConvertToPDF'><Setting name='SourceURL' value='" + sourceURL
				+ "'/></PDFOperation></PDFConversion>";
	}

	/** Serves the page that body makes at the path on 127.0.0.1, and returns its URL. */
	static synchronized String page(String path, Callable<String> body) throws Exception {
		// The method is synchronized, so parallel calls cannot start two servers.
		if (pageServer == null) {
			// Port 0 lets the system pick a free port, which is read back for the URL.
			pageServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// A cached pool gives each request its own thread, so a page blocked in its body does
			// not hold up the other pages.
			pageServer.setExecutor(Executors.newCachedThreadPool());
			pageServer.start();
		}
		// HttpServer refuses a second context on the same path, so each path can be served only
		// once per run.
		pageServer.createContext(path, exchange -> {
			try {
				// The body is made on each request, so a blocking body holds this handler thread
				// until it returns.
				byte[] html = body.call().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				exchange.sendResponseHeaders(200, html.length);
				exchange.getResponseBody().write(html);
			} catch (Exception e) {
				// Any failure of the body answers 500 with no body; -1 says there is none.
				exchange.sendResponseHeaders(500, -1);
			}
			// The exchange is closed on both paths, so the fetching client always gets an end.
			exchange.close();
		});
		return "http://127.0.0.1:" + pageServer.getAddress().getPort() + path;
	}
}
