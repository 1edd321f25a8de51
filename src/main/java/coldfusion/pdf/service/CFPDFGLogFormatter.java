package coldfusion.pdf.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each log record as one line: time, level and message.
 */
public class CFPDFGLogFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis()));
		return time + " " + record.getLevel() + " " + formatMessage(record) + System.lineSeparator();
	}
}
