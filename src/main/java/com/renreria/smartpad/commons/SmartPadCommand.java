package com.renreria.smartpad.commons;

import com.renreria.smartpad.core.commands.Command;

/**
 * Base of the pad commands: each request fits in one packet. The link's service and
 * characteristics are not named by the commands, so none are given.
 */
public abstract class SmartPadCommand extends Command {

	public SmartPadCommand(Command.Callback callback) {
		super(null, null, null, callback);
	}

	@Override
	public int getCommandPacketsCount() {
		return 1;
	}
}
