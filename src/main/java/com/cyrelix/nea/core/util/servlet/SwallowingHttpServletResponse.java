package com.cyrelix.nea.core.util.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response whose body goes into a StringWriter instead of the client, so that the output of an
 * include or forward can be taken as text. Headers and status still go to the wrapped response.
 */
public class SwallowingHttpServletResponse extends HttpServletResponseWrapper {

	private final StringWriter writer;
	private final String encoding;
	private PrintWriter printWriter;
	private ByteArrayOutputStream bytes;
	private ServletOutputStream outputStream;

	/**
	 * @param encoding charset of the bytes written to the output stream, null for UTF-8
	 */
	public SwallowingHttpServletResponse(HttpServletResponse response, StringWriter writer, String encoding) {
		super(response);
		this.writer = writer;
		this.encoding = (encoding == null ? "UTF-8" : encoding);
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (printWriter == null) {
			// One PrintWriter per response, so text from repeated getWriter calls lands in the
			// writer in order.
			printWriter = new PrintWriter(writer);
		}
		return printWriter;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (outputStream == null) {
			// Bytes are kept apart and decoded only on flush or close. A multi-byte character is
			// then decoded whole, unless a flush falls inside it.
			bytes = new ByteArrayOutputStream();
			outputStream = new ServletOutputStream() {
				@Override
				public void write(int b) throws IOException {
					bytes.write(b);
				}

				@Override
				public void flush() throws IOException {
					flushBytes();
				}

				@Override
				public void close() throws IOException {
					flushBytes();
				}

				@Override
				public boolean isReady() {
					// Writes go to memory and never block, so the stream is always ready. The
					// listener is never called.
					return true;
				}

				@Override
				public void setWriteListener(WriteListener listener) {
				}
			};
		}
		return outputStream;
	}

	/**
	 * Moves the bytes written to the output stream into the writer
	 */
	private void flushBytes() throws UnsupportedEncodingException {
		if (bytes != null && bytes.size() > 0) {
			// Decoded with the constructor's encoding, UTF-8 by default. Text from the stream
			// joins the writer's text only at these flush points.
			writer.write(bytes.toString(encoding));
			bytes.reset();
		}
	}

	@Override
	public void flushBuffer() throws IOException {
		if (printWriter != null) {
			printWriter.flush();
		}
		flushBytes();
	}

	@Override
	public void resetBuffer() {
		// Clears everything in the writer, including text flushed earlier and any text it held
		// before this wrapper.
		writer.getBuffer().setLength(0);
		if (bytes != null) {
			bytes.reset();
		}
	}

	@Override
	public boolean isCommitted() {
		// Always reports not committed, since no body ever reaches the client.
		return false;
	}

	/**
	 * Length and buffer size are ignored, because the body never goes to the wrapped response.
	 */
	@Override
	public void setContentLength(int len) {
	}

	@Override
	public void setContentLengthLong(long len) {
	}

	@Override
	public void setBufferSize(int size) {
	}
}
