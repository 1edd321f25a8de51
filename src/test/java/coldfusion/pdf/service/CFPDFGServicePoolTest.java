/*
 * Runs one servlet whose pool starts empty, may hold at most one converter and lets each converter
 * do one conversion, with one registered calling server and a page served on 127.0.0.1. The tests
 * share the servlet, the session and the pool singleton, so they run in a fixed order: the first
 * sees the empty pool and watches the used converter get replaced, and the second kills a
 * converter in the middle of a conversion and looks for its crash dump. await polls a condition
 * until it holds or about a minute has passed.
 */
package coldfusion.pdf.service;

import static coldfusion.pdf.service.PDFGServletHarness.conversionRequest;
import static coldfusion.pdf.service.PDFGServletHarness.page;
import static coldfusion.pdf.service.PDFGServletHarness.post;
import static coldfusion.pdf.service.PDFGServletHarness.register;
import static coldfusion.pdf.service.PDFGServletHarness.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import coldfusion.pdf.service.PDFGServletHarness.Answer;
import coldfusion.pdf.service.remote.PDFGServlet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The pool at work: no converter at start, at most one, and a limit of one conversion each.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CFPDFGServicePoolTest {

	private static PDFGServlet servlet;
	private static long sessionId;
	private static String pageURL;

	@BeforeAll
	static void start() throws Exception {
		// minService 0 is why the first test can expect an empty pool, and maxService 1 is why it
		// expects one converter after the replacement.
		servlet = PDFGServletHarness.start(Map.of("minService", "0", "maxService", "1",
				"maxPDFConversionForService", "1", "enableLogging", "true"));
		sessionId = register(servlet, "cf-pool", PDFGServletHarness.rsaKeys());
		pageURL = page("/page.html", () -> "<p>Pool page</p>");
	}

	private static Answer convert(String sourceURL) throws Exception {
		return post(servlet, "action", "convert", "serverid", "cf-pool", "authtoken", token(sessionId),
				"conversionrequest", conversionRequest(sourceURL));
	}

	private static <T> T await(Supplier<Optional<T>> condition) throws InterruptedException {
		// 600 tries 100 ms apart give 600 × 0.1 s = 60 s before the test fails.
		for (int i = 0; i < 600; i++) {
			Optional<T> value = condition.get();
			if (value.isPresent())
				return value.get();
			Thread.sleep(100);
		}
		// fail throws, so it never returns; its generic return type only lets it stand as the
		// method's result.
		return fail("timed out");
	}

	/** The pool's idle converter once it runs in a process other than the given one. */
	private static CFPDFGService awaitIdleService(Process other) throws InterruptedException {
		// A converter counts only when it is idle, its process is alive and it is not the given
		// one; with null, any live idle converter counts.
		return await(() -> CFPDFGServicePool.getServicePoolInstance().getPDFGServicePool().stream()
				.filter(s -> s.getPdfgServiceState() == CFPDFGService.IDLE && s.getServiceInstanceProcess() != other
						&& s.getServiceInstanceProcess().isAlive())
				.findFirst());
	}

	@Test
	@Order(1)
	void aConverterIsLaunchedUnderLoadAndReplacedPastItsConversionLimit() throws Exception {
		assertTrue(CFPDFGServicePool.getServicePoolInstance().getPDFGServicePool().isEmpty());
		assertEquals(200, convert(pageURL).status);
		// The first conversion launched a converter; its process is kept to tell it from its
		// replacement.
		Process first = awaitIdleService(null).getServiceInstanceProcess();
		assertEquals(200, convert(pageURL).status);

		// A second conversion takes the first converter past its limit of one, so the test waits
		// for a live idle converter in another process.
		awaitIdleService(first);
		// Exit status 0 means the used converter was shut down rather than killed.
		assertEquals(0, first.waitFor());
		assertEquals(1, CFPDFGServicePool.getServicePoolInstance().getPDFGServicePool().size());
	}

	@Test
	@Order(2)
	void aConverterThatCrashesDuringAConversionIsReplacedAndLeavesACrashDump() throws Exception {
		// The slow page's handler blocks on this latch, which keeps the conversion running while
		// its converter is killed.
		CountDownLatch release = new CountDownLatch(1);
		String slowURL = page("/slow.html", () -> {
			release.await();
			return "<p>Slow page</p>";
		});
		CompletableFuture<Answer> answer = CompletableFuture.supplyAsync(() -> {
			try {
				return convert(slowURL);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The converter that holds conversion data is the one serving the slow request.
		CFPDFGService converting = await(() -> CFPDFGServicePool.getServicePoolInstance().getPDFGServicePool().stream()
				.filter(s -> s.getCurrentConversionData() != null).findFirst());
		Process crashed = converting.getServiceInstanceProcess();
		crashed.destroyForcibly();
		// The calling server is answered 500 when its converter dies; the wait is capped at 60
		// seconds.
		assertEquals(500, answer.get(60, TimeUnit.SECONDS).status);
		// Opening the latch lets the blocked handler, and any later fetch of this page, answer.
		release.countDown();

		awaitIdleService(crashed);
		Path logs = Paths.get(PDFGServlet.getServletPath(), "logs");
		Path dump = await(() -> {
			try (Stream<Path> files = Files.list(logs)) {
				// The dump is found by its PDFG_CRASHLOG_ prefix and polled for, because it may
				// appear after the converter is replaced.
				return files.filter(f -> f.getFileName().toString().startsWith("PDFG_CRASHLOG_")).findFirst();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		String content = Files.readString(dump);
		// The dump must hold both the URL of the failed request and the text of its page.
		assertTrue(content.contains(slowURL), content);
		assertTrue(content.contains("Slow page"), content);
	}
}
