/*
 * Runs one servlet with logging on and every other setting left at its default, and drives verify,
 * register, convert and unregister through the harness as a calling server would, converting a
 * report page served on 127.0.0.1. Each test registers its own server id, because all of them
 * share the one servlet, its registrations and its log. The checks are the status and the
 * sendError reason the caller sees, the PDF bytes, and finally the log file under the servlet
 * root's logs folder.
 */
package coldfusion.pdf.service;

import static coldfusion.pdf.service.PDFGServletHarness.conversionRequest;
import static coldfusion.pdf.service.PDFGServletHarness.get;
import static coldfusion.pdf.service.PDFGServletHarness.page;
import static coldfusion.pdf.service.PDFGServletHarness.post;
import static coldfusion.pdf.service.PDFGServletHarness.register;
import static coldfusion.pdf.service.PDFGServletHarness.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.pdf.service.PDFGServletHarness.Answer;
import coldfusion.pdf.service.remote.PDFGServlet;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the servlet, as a calling server sees them, with logging on and one converter.
 */
class PDFGServletTest {

	private static PDFGServlet servlet;
	private static KeyPair keys;
	private static String pageURL;

	@BeforeAll
	static void start() throws Exception {
		// Only enableLogging is given, so the manager keeps the default of every other setting.
		servlet = PDFGServletHarness.start(Map.of("enableLogging", "true"));
		// One key pair serves every registration; each server id gets its own session id.
		keys = PDFGServletHarness.rsaKeys();
		// The &amp; in the page is expected to show as a plain & in the PDF text.
		pageURL = page("/report.html", () -> "<html><head><title>Report</title></head>"
				+ "<body><h1>Quarterly report</h1><p>Sales rose &amp; costs fell.</p></body></html>");
	}

	/**
	 * Fixed name and value pairs come first and the extra ones are appended: convert("a", "t",
	 * "conversionrequest", x) posts eight strings.
	 */
	private static Answer convert(String serverId, String authToken, String... more) throws Exception {
		String[] params = { "action", "convert", "serverid", serverId, "authtoken", authToken };
		String[] all = new String[params.length + more.length];
		System.arraycopy(params, 0, all, 0, params.length);
		System.arraycopy(more, 0, all, params.length, more.length);
		return post(servlet, all);
	}

	@Test
	void verifyAnswersOkAfterAGoodStartAndBadRequestElsewhere() throws Exception {
		assertEquals(200, get(servlet, "/PDFgServlet/verify").status);
		// Any GET path other than /PDFgServlet/verify is answered 400.
		assertEquals(400, get(servlet, "/PDFgServlet/other").status);
	}

	@Test
	void registerRefusesAPublicKeyThatIsNotRSA() throws Exception {
		// An EC key encodes as a valid public key but not an RSA one, so the session id cannot be
		// RSA encrypted with it.
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
		Answer answer = post(servlet, "action", "register", "serverid", "cf-ec",
				"publickey", Base64.getEncoder().encodeToString(ec.generateKeyPair().getPublic().getEncoded()));
		assertEquals(500, answer.status);
		assertEquals("FAILED_REGISTRATION", answer.message);
	}

	@Test
	void convertAnswersAPdfHoldingThePageText() throws Exception {
		long sessionId = register(servlet, "cf-convert", keys);
		Answer answer = convert("cf-convert", token(sessionId), "conversionrequest", conversionRequest(pageURL));
		assertEquals(200, answer.status);
		assertEquals("application/pdf", answer.contentType);
		// ISO-8859-1 maps each byte to one character, so the binary PDF survives intact and its
		// plain text can be searched.
		String pdf = new String(answer.body.toByteArray(), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF-"));
		assertTrue(pdf.contains("Quarterly report"));
		assertTrue(pdf.contains("Sales rose & costs fell."));
	}

	@Test
	void convertRefusesWhatItCannotTakeWithTheReason() throws Exception {
		long sessionId = register(servlet, "cf-errors", keys);
		// The token for sessionId + 1 is sealed under another SHA-256 key, so its GCM tag fails to
		// check and authentication fails.
		Answer wrongToken = convert("cf-errors", token(sessionId + 1), "conversionrequest", conversionRequest(pageURL));
		assertEquals(500, wrongToken.status);
		assertEquals("SERVER_AUTH_FAILED", wrongToken.message);

		// Authentication succeeds here; only the conversion request is missing, which is a 400 and
		// not a 500.
		Answer noRequest = convert("cf-errors", token(sessionId));
		assertEquals(400, noRequest.status);
		assertEquals("NO_CONVERSIONDATA", noRequest.message);

		// The page server has no context for this path and answers 404, and the reason the servlet
		// gives must name the URL.
		String missingURL = pageURL.replace("report", "missing");
		Answer missingPage = convert("cf-errors", token(sessionId), "conversionrequest", conversionRequest(missingURL));
		assertEquals(400, missingPage.status);
		assertTrue(missingPage.message.contains(missingURL), missingPage.message);
	}

	@Test
	void conversionTimeoutIsTakenOnlyAsANumberOfSeconds() throws Exception {
		long sessionId = register(servlet, "cf-timeout", keys);
		// "1m" is not a whole number of seconds and is refused before any conversion, while "60"
		// converts.
		Answer notANumber = convert("cf-timeout", token(sessionId), "conversionrequest", conversionRequest(pageURL),
				"ConversionTimeout", "1m");
		assertEquals(400, notANumber.status);
		assertEquals("Received invalid conversion timeout value from server.", notANumber.message);

		Answer seconds = convert("cf-timeout", token(sessionId), "conversionrequest", conversionRequest(pageURL),
				"ConversionTimeout", "60");
		assertEquals(200, seconds.status);
	}

	@Test
	void unregisterTakesTheServersTokenAndRevokesIt() throws Exception {
		String authToken = token(register(servlet, "cf-leaving", keys));
		// Unregistering also needs the token, so a request without it is refused and the
		// registration stays.
		Answer noToken = post(servlet, "action", "unregister", "serverid", "cf-leaving");
		assertEquals(500, noToken.status);
		assertEquals("SERVER_AUTH_FAILED", noToken.message);
		assertEquals(200, convert("cf-leaving", authToken, "conversionrequest", conversionRequest(pageURL)).status);
		assertEquals(200, post(servlet, "action", "unregister", "serverid", "cf-leaving", "authtoken", authToken).status);
		// The same token that worked before unregister is refused afterwards.
		Answer after = convert("cf-leaving", authToken, "conversionrequest", conversionRequest(pageURL));
		assertEquals(500, after.status);
		assertEquals("SERVER_AUTH_FAILED", after.message);
	}

	@Test
	void requestsOutsideTheActionsAnswerBadRequest() throws Exception {
		// An unknown action is refused by name, while a request missing its action or its serverid
		// is only answered 400.
		Answer unsupported = post(servlet, "action", "status", "serverid", "cf-other");
		assertEquals(400, unsupported.status);
		assertEquals("UNSUPPORTED_ACTION", unsupported.message);
		assertEquals(400, post(servlet, "serverid", "cf-other").status);
		assertEquals(400, post(servlet, "action", "register").status);
	}

	@Test
	void eachStepIsLoggedToOneLogFileThoughTheManagerInitializesAgain() throws Exception {
		// A convert from a server that has not registered in this start initializes the manager again.
		assertEquals("SERVER_AUTH_FAILED", convert("cf-logged", token(1), "conversionrequest", conversionRequest(pageURL)).message);
		long sessionId = register(servlet, "cf-logged", keys);
		assertEquals(200, convert("cf-logged", token(sessionId), "conversionrequest", conversionRequest(pageURL)).status);
		// The log lives in the servlet root's logs folder, as CFPDFGRemoteServiceManager places
		// it.
		Path logs = Paths.get(PDFGServlet.getServletPath(), "logs");
		String log = Files.readString(logs.resolve("pdfgservice.log.0"));
		assertTrue(log.contains("Launching the PDFG Service at port"), log);
		assertTrue(log.contains("Registration successful"), log);
		assertTrue(log.contains("Successfully converted to PDF. Request : '" + pageURL + "'"), log);
		// No second log file may exist, which shows the repeated initialization kept writing to
		// the first one.
		assertFalse(Files.exists(logs.resolve("pdfgservice.log.0.1")));
	}
}
