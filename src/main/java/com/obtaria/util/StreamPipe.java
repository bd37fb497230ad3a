/*
 * Copies a Reader to a Writer line by line, or an InputStream to an OutputStream in 1024-byte
 * chunks, on whichever thread calls run(). The InputStream constructor leaves reader_ null, and
 * run() uses that to pick byte mode. Copying ends at end of input, on an IOException, or when
 * stopPipe() is seen between reads. After that the input is closed, and the output is closed only
 * when closeOutput_ is set.
 */
package com.obtaria.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class StreamPipe implements Runnable {
	/**
	 * Volatile so that a stopPipe() from another thread is seen by the copy loop.
	 */
	private volatile boolean isRunning;
	public static void main(String[] args) {
		StreamPipe tp = new StreamPipe(new InputStreamReader(System.in),
				new OutputStreamWriter(System.out), false);
		new Thread(tp).start();
		int i = 0;
		while (true) {
			System.out.println();
			System.out.println("i = " + i++);
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
			}
		}
	}

	public StreamPipe(Reader r, Writer w, boolean closeOutput_) {
		if (r instanceof BufferedReader)
			reader_ = (BufferedReader) r;
		else
			reader_ = new BufferedReader(r);
		// A null writer is allowed: lines are still read but then dropped.
		if (w == null)
			writer_ = null;
		else if (w instanceof BufferedWriter)
			writer_ = (BufferedWriter) w;
		else
			writer_ = new BufferedWriter(w);
		this.closeOutput_ = closeOutput_;
	}

	public StreamPipe(Reader r, OutputStream os, boolean closeOutput_) {
		this(r, (os == null) ? null : new OutputStreamWriter(os), closeOutput_);
	}

	public StreamPipe(InputStream is, OutputStream os, boolean closeOutput_) {
		inputStream_ = is;
		outputStream_ = os;
		this.closeOutput_ = closeOutput_;
	}

	public static void connectStreams(Reader r, Writer w) {
		// Blocks the caller until the input ends, then closes both sides.
		new StreamPipe(r, w, true).run();
	}

	public static void connectStreams(InputStream is, OutputStream os) {
		new StreamPipe(is, os, true).run();
	}

	public void run() {
		if (reader_ == null) {
			// IOExceptions are dropped here, and the finally block still closes the streams.
			try {
				connectByByte();
			} catch (IOException ioe) {
			} finally {
				closeByteStreams();
			}
		} else {
			try {
				connectByLine();
			} catch (IOException ioe) {
			} finally {
				closeLineStreams();
			}
		}
	}

	/**
	 * Stop piping once the current read returns.
	 */
	public void stopPipe() {
		isRunning = false;

	}

	private void connectByByte() throws IOException {
		byte[] b = new byte[1024];
		int nRead;
		// Set at the start of copying, so a stopPipe() made before run() is overwritten.
		isRunning = true;
		while (isRunning && (nRead = inputStream_.read(b)) != -1) {
			if (outputStream_ != null) {
				outputStream_.write(b, 0, nRead);
				// Each chunk is flushed so that it reaches the output without waiting for more
				// input.
				outputStream_.flush();
			}
			Thread.currentThread().yield();
		}
	}

	private void closeByteStreams() {
		if (inputStream_ != null)
			try {
				inputStream_.close();
			} catch (IOException ioeIn) {
			}
		if (closeOutput_ && outputStream_ != null)
			try {
				outputStream_.close();
			} catch (IOException ioeOut) {
			}
	}

	private void connectByLine() throws IOException {

		String line;
		isRunning = true;
		while (isRunning && (line = reader_.readLine()) != null) {
			if (writer_ != null) {
				writer_.write(line);
				// Line terminators are replaced by the platform separator.
				writer_.newLine();
				writer_.flush();
			}
			Thread.currentThread().yield();
		}
	}

	private void closeLineStreams() {
		if (reader_ != null)
			try {
				reader_.close();
			} catch (IOException ioeIn) {
			}
		if (closeOutput_ && writer_ != null)
			try {
				writer_.close();
			} catch (IOException ioeOut) {
			}
	}

	protected BufferedReader reader_;
	protected BufferedWriter writer_;

	protected InputStream inputStream_ = null;
	protected OutputStream outputStream_ = null;
	protected boolean closeOutput_;
}
