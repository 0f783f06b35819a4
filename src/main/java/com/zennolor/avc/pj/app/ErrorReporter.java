package com.zennolor.avc.pj.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Records the stack trace of an uncaught exception in a file of the app's files dir
 * (error_report.txt, newest last), then hands the exception on to the handler that was installed
 * before.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
	public static final String REPORT_FILE_NAME = "error_report.txt";

	private final File m_reportFile;
	private final Thread.UncaughtExceptionHandler m_previousHandler;

	private ErrorReporter(File reportFile, Thread.UncaughtExceptionHandler previousHandler) {
		m_reportFile = reportFile;
		m_previousHandler = previousHandler;
	}

	/**
	 * Installs the reporter as the default handler. Called in every onCreate: once installed, later
	 * calls change nothing.
	 */
	public static void setup(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof ErrorReporter) {
			return;
		}
		File file = new File(context.getFilesDir(), REPORT_FILE_NAME);
		Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter(file, current));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try (PrintWriter writer = new PrintWriter(new FileWriter(m_reportFile, true))) {
			writer.println(new Date() + " thread " + thread.getName());
			throwable.printStackTrace(writer);
		} catch (Exception e) {
			Log.e("ErrorReporter", "cannot write the report", e);
		}
		if (m_previousHandler != null) {
			m_previousHandler.uncaughtException(thread, throwable);
		}
	}
}
