/*
 * Stand-in for the HTML2PDFConverter process. The real converter is an HTML rendering engine that
 * can't be had here; this one speaks the same protocol to CFPDFGService but renders only the text
 * of a page, in Helvetica, into a plain PDF.
 *
 * It listens on 127.0.0.1:PORT and takes one request a connection: six ASCII digits giving the
 * length, then that much XML, <PDFConversion><PDFOperation name='...'> with <Setting name='...'
 * value='...'/> children. A connection that sends nothing (the launcher's readiness check) is
 * ignored. Operations:
 *  - InitialisePDF: answers InitializePDF:PASSED, or InitializePDF:FAILED when a font folder that
 *    it names (CustomerFont, AdobeFont, SystemFont) is not a folder.
 *  - Terminate: no answer; the process exits with status 0.
 *  - any other: fetches SourceURL, writes the PDF to OutputFile and answers PASSED; a page that
 *    can't be fetched or converted answers ERROR_CODE:0,ERROR_MESSAGE:reason, an internal fault
 *    ERROR_CODE:1,ERROR_MESSAGE:reason.
 * It exits once PARENT_PID is gone, and writes nothing to stdout or stderr.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HTML2PDFConverter {

	private static final int PAGE_WIDTH = 612;
	private static final int PAGE_HEIGHT = 792;
	private static final int MARGIN = 50;
	private static final int FONT_SIZE = 11;
	private static final int LEADING = 14;
	private static final int LINE_CHARS = 90;

	public static void main(String[] args) throws Exception {
		long parentPid = Long.parseLong(args[1]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		Thread parentWatch = new Thread(() -> {
			while (ProcessHandle.of(parentPid).map(ProcessHandle::isAlive).orElse(false)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			System.exit(0);
		});
		parentWatch.setDaemon(true);
		parentWatch.start();
		while (true) {
			try (Socket sock = server.accept()) {
				handle(sock);
			} catch (Exception e) {
				// A broken connection only ends that request.
			}
		}
	}

	private static void handle(Socket sock) throws Exception {
		Reader in = new InputStreamReader(sock.getInputStream());
		String length = read(in, 6);
		if (length == null)
			return;
		String request = read(in, Integer.parseInt(length));
		if (request == null)
			return;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element operation = (Element) factory.newDocumentBuilder().parse(new InputSource(new StringReader(request)))
				.getElementsByTagName("PDFOperation").item(0);
		Map<String, String> settings = new HashMap<String, String>();
		NodeList settingNodes = operation.getElementsByTagName("Setting");
		for (int i = 0; i < settingNodes.getLength(); i++) {
			Element setting = (Element) settingNodes.item(i);
			settings.put(setting.getAttribute("name"), setting.getAttribute("value"));
		}
		String reply;
		switch (operation.getAttribute("name")) {
		case "Terminate":
			System.exit(0);
		case "InitialisePDF":
			reply = "InitializePDF:PASSED";
			for (String font : new String[] { "CustomerFont", "AdobeFont", "SystemFont" }) {
				if (settings.containsKey(font) && !new File(settings.get(font)).isDirectory())
					reply = "InitializePDF:FAILED";
			}
			break;
		default:
			reply = convert(settings.get("SourceURL"), settings.get("OutputFile"));
		}
		Writer out = new OutputStreamWriter(sock.getOutputStream());
		out.write(reply + "\n");
		out.flush();
	}

	/** Reads exactly count characters; null when the connection ends first. */
	private static String read(Reader in, int count) throws IOException {
		char[] buffer = new char[count];
		int done = 0;
		while (done < count) {
			int n = in.read(buffer, done, count - done);
			if (n < 0)
				return null;
			done += n;
		}
		return new String(buffer);
	}

	private static String convert(String sourceURL, String outputFile) {
		String text;
		try {
			text = htmlToText(fetch(sourceURL));
		} catch (Exception e) {
			return error(0, "Unable to fetch " + sourceURL + ": " + e);
		}
		try {
			Files.write(Paths.get(outputFile), buildPDF(wrap(text)));
		} catch (Exception e) {
			return error(1, "Unable to write the PDF: " + e);
		}
		return "PASSED";
	}

	private static String error(int code, String reason) {
		// The caller splits the reply at commas and reads one line.
		return "ERROR_CODE:" + code + ",ERROR_MESSAGE:" + reason.replace(',', ';').replaceAll("\\s+", " ");
	}

	private static String fetch(String sourceURL) throws IOException {
		if (sourceURL == null || !sourceURL.matches("(?i)https?://.+"))
			throw new IOException("SourceURL is not an http or https URL");
		HttpURLConnection connection = (HttpURLConnection) new URL(sourceURL).openConnection();
		if (connection.getResponseCode() >= 400)
			throw new IOException("HTTP status " + connection.getResponseCode());
		Charset charset = StandardCharsets.UTF_8;
		Matcher m = Pattern.compile("(?i)charset=\"?([^;\"]+)").matcher(String.valueOf(connection.getContentType()));
		if (m.find())
			charset = Charset.forName(m.group(1).trim());
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), charset);
		}
	}

	private static String htmlToText(String html) {
		String text = html.replaceAll("(?is)<!--.*?-->|<(script|style)\\b.*?</\\1\\s*>", " ")
				.replaceAll("(?i)<(br|p|div|h[1-6]|li|tr|title|/title|pre|blockquote)\\b[^>]*>", "\n")
				.replaceAll("<[^>]*>", " ");
		Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);").matcher(text);
		StringBuffer decoded = new StringBuffer();
		while (m.find()) {
			String entity = m.group(1);
			String c;
			switch (entity) {
			case "amp": c = "&"; break;
			case "lt": c = "<"; break;
			case "gt": c = ">"; break;
			case "quot": c = "\""; break;
			case "apos": c = "'"; break;
			case "nbsp": c = " "; break;
			default:
				boolean hex = entity.startsWith("#x") || entity.startsWith("#X");
				c = new String(Character.toChars(Integer.parseInt(entity.substring(hex ? 2 : 1), hex ? 16 : 10)));
			}
			m.appendReplacement(decoded, Matcher.quoteReplacement(c));
		}
		m.appendTail(decoded);
		return decoded.toString();
	}

	/** Folds white space and breaks the text into lines of at most LINE_CHARS. */
	private static List<String> wrap(String text) {
		List<String> lines = new ArrayList<String>();
		for (String paragraph : text.split("\n")) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.trim().split("\\s+")) {
				if (word.isEmpty())
					continue;
				if (line.length() > 0 && line.length() + 1 + word.length() > LINE_CHARS) {
					lines.add(line.toString());
					line.setLength(0);
				}
				line.append(line.length() > 0 ? " " : "").append(word);
			}
			if (line.length() > 0)
				lines.add(line.toString());
		}
		return lines;
	}

	/** A PDF of uncompressed text pages in Helvetica with WinAnsi encoding. */
	private static byte[] buildPDF(List<String> lines) {
		int linesPerPage = (PAGE_HEIGHT - 2 * MARGIN) / LEADING;
		int pages = Math.max(1, (lines.size() + linesPerPage - 1) / linesPerPage);
		List<String> objects = new ArrayList<String>();
		StringBuilder kids = new StringBuilder();
		for (int p = 0; p < pages; p++)
			kids.append(4 + 2 * p).append(" 0 R ");
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		for (int p = 0; p < pages; p++) {
			StringBuilder content = new StringBuilder("BT /F1 " + FONT_SIZE + " Tf " + LEADING + " TL " + MARGIN + " "
					+ (PAGE_HEIGHT - MARGIN) + " Td\n");
			for (String line : lines.subList(p * linesPerPage, Math.min(lines.size(), (p + 1) * linesPerPage)))
				content.append("(").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
			content.append("ET");
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_WIDTH + " " + PAGE_HEIGHT
					+ "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * p) + " 0 R >>");
			objects.add("<< /Length " + content.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n"
					+ content + "\nendstream");
		}
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<Integer>();
		write(pdf, "%PDF-1.4\n");
		for (int i = 0; i < objects.size(); i++) {
			offsets.add(pdf.size());
			write(pdf, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
		}
		int xref = pdf.size();
		StringBuilder trailer = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets)
			trailer.append(String.format("%010d 00000 n \n", offset));
		trailer.append("trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		write(pdf, trailer.toString());
		return pdf.toByteArray();
	}

	/** Latin-1 text; a character outside it becomes '?'. */
	private static void write(ByteArrayOutputStream out, String text) {
		out.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
	}
}
