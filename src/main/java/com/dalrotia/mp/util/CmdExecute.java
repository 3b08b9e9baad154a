/*
 * Starts a command with ProcessBuilder, merges its error output into its standard output, and
 * returns all of it as one string once the process has ended.
 */
package com.dalrotia.mp.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Runs a command. */
public class CmdExecute {

	/** Runs the command in the folder and returns what it printed. */
	public synchronized String run(String[] command, String workdir) throws IOException {
		// With one merged stream, a single read loop drains everything, so the child cannot stall
		// on a full error pipe.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (workdir != null) {
			builder.directory(new File(workdir));
		}
		Process process = builder.start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		try {
			// Output is read to its end before the wait. When the wait is interrupted, the flag is
			// set again and the output read so far is returned.
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return out.toString();
	}
}
