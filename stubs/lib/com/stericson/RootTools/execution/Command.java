package com.stericson.RootTools.execution;

/*
 * Stand-in for the command base class of the RootTools library (com.stericson.RootTools), which no
 * reachable registry serves: an id and the command lines that a Shell runs.
 */
public abstract class Command {
	final int id;
	final String[] commands;
	int exitCode = -1;

	public Command(int id, String... commands) {
		this.id = id;
		this.commands = commands;
	}

	abstract void Output(String line);
}
