/*
 * Drains a stream on its own thread into a shared StringBuilder, which also serves as the lock.
 * run appends each chunk and notifies waiters. getOutputBuffer blocks until text arrives and, for
 * stdout, until the END_OF_COMMAND marker appears. The buffer keeps growing across reads, so
 * emptyOutputBuffer must be called before the next command's output is awaited.
 */
package com.zennorel.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Reads an input stream on its own thread and buffers what it reads */
public class ThreadedStreamHandler extends Thread {
	private InputStream inputStream;
	private StringBuilder outputBuffer = new StringBuilder();
	private boolean stdout;

	public ThreadedStreamHandler(InputStream inputStream, String threadName, boolean forStdout) {
		super(threadName);
		this.inputStream = inputStream;
		this.stdout = forStdout;
	}

	@Override
	public void run() {
		InputStreamReader streamReader = null;
		char[] buffer = new char[200 * 1024];
		try {
			streamReader = new InputStreamReader(inputStream);
			int sizeRead;
			// The loop ends when read returns -1 at the end of the stream.
			while ((sizeRead = streamReader.read(buffer)) > 0) {
				synchronized(outputBuffer) {					
					String dataToAppend = new String(buffer, 0, sizeRead);
					outputBuffer.append(dataToAppend);
					//while full buffers keep arriving and more is ready, keep reading before waking up waiters
					if (sizeRead == buffer.length && streamReader.ready()) {
						continue;
					}
					outputBuffer.notify();
				}
			}
		} catch (Throwable t) {
			Log.e("foo", (t.getMessage() == null) ? t.getClass().toString():t.getMessage());
		} finally {
			try {
				streamReader.close();
			} catch (IOException e) {
			}
		}
	}

	public String getOutputBuffer() {
		synchronized(outputBuffer) {
			while (outputBuffer.length() == 0) {				
				try {
					outputBuffer.wait();
				} catch (InterruptedException e) {
				}
			}
			String out = outputBuffer.toString();
			
			if (stdout) {
				//we're waiting for END_OF_COMMAND in stdout
				while (!out.trim().endsWith("END_OF_COMMAND")) {
					try {
						outputBuffer.wait();
					} catch (InterruptedException e) {
					}
					out = outputBuffer.toString();
				}
				
				//strip out our delimiter
				out = out.substring(0, out.lastIndexOf("END_OF_COMMAND"));
			}
			return out;
		}
	}

	public void emptyOutputBuffer() {
		synchronized(outputBuffer) {
			outputBuffer.delete(0, outputBuffer.length());			
		}
	}
}
