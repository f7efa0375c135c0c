package com.stericson.RootTools.execution;

/*
 * Stand-in for the RootTools library's (com.stericson.RootTools) command that keeps its output,
 * which no reachable registry serves: toString() gives the captured lines.
 */
public class CommandCapture extends Command {
	private final StringBuilder output = new StringBuilder();

	public CommandCapture(int id, String... commands) {
		super(id, commands);
	}

	@Override
	void Output(String line) {
		output.append(line).append('\n');
	}

	@Override
	public String toString() {
		return output.toString();
	}
}
