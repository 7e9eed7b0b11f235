package com.cyrelix.nea.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an OS command and writes what it prints (output and errors) to a log file.
 * The command is not run through a shell (callers add "cmd /c" themselves where needed);
 * double quotes group words holding spaces.
 */
public class CommandExecuter {
	private static final Logger logger = LoggerFactory.getLogger(CommandExecuter.class);

	private final String logFile;

	/**
	 * @param logFile file receiving the command's output, overwritten on each run
	 */
	public CommandExecuter(String logFile) {
		this.logFile = logFile;
	}

	/**
	 * Runs cmd and waits until it ends.
	 * @return exit code of the command
	 */
	public int run(String cmd) throws IOException {
		// Quotes group words and are dropped: cmd /c "a b" gives [cmd, /c, a b].
		List<String> args = parse(cmd);
		if (args.isEmpty()) {
			throw new IOException("Empty command");
		}
		File log = new File(logFile);
		// Create the log's folder first, since starting with output redirected into a missing
		// folder fails.
		if (log.getParentFile() != null && !log.getParentFile().exists()) {
			log.getParentFile().mkdirs();
		}
		ProcessBuilder pb = new ProcessBuilder(args);
		// Errors go into the same stream, so the one log file holds both.
		pb.redirectErrorStream(true);
		pb.redirectOutput(log);
		logger.debug("run {} > {}", cmd, logFile);
		Process p = pb.start();
		try {
			int code = p.waitFor();
			logger.debug("exit code {} of {}", code, cmd);
			return code;
		} catch (InterruptedException e) {
			// Stop the child and restore the interrupt flag before reporting the interruption.
			p.destroy();
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while running " + cmd, e);
		}
	}

	private static List<String> parse(String cmd) {
		List<String> args = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		boolean inWord = false;
		for (int i = 0; i < cmd.length(); i++) {
			char c = cmd.charAt(i);
			if (c == '"') {
				// A quote only toggles grouping; "" still yields an empty argument because inWord
				// is set, and an unclosed quote takes the rest of the line.
				quoted = !quoted;
				inWord = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (inWord) {
					args.add(cur.toString());
					cur.setLength(0);
					inWord = false;
				}
			} else {
				cur.append(c);
				inWord = true;
			}
		}
		if (inWord) {
			args.add(cur.toString());
		}
		return args;
	}
}
