package com.stericson.RootTools.execution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/*
 * Stand-in for the shell of the RootTools library (com.stericson.RootTools), which no reachable
 * registry serves: runs each line of a command through "su -c" (root) or "sh -c" and waits for it,
 * passing the output lines to the command.
 */
public class Shell {
	private final boolean root;

	public Shell(boolean root) {
		this.root = root;
	}

	/**
	 * Runs and waits here, one process per line; the library queues it on one open shell.
	 */
	public Command add(Command command) throws IOException, InterruptedException {
		for (String line : command.commands) {
			Process process = new ProcessBuilder(root ? "su" : "sh", "-c", line).redirectErrorStream(true).start();
			// Nothing is typed in, so su cannot wait for a password.
			process.getOutputStream().close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String output = reader.readLine(); output != null; output = reader.readLine()) command.Output(output);
			command.exitCode = process.waitFor();
		}
		return command;
	}
}
