/*
 * Base for BLE commands. It holds the service and characteristic UUIDs, a callback and an int
 * state that moves from idle through sent and response received to one of two terminal states.
 * processResponse marks the receipt, hands the bytes to the subclass, rearms the discard timer and
 * returns whether the command is done. A daemon Timer runs a discard task once discardTimeout
 * milliseconds pass without a rearm. If the command is still unfinished by then, the task fails it
 * and reports ERROR_NO_RESPONSE_RECEIVED.
 */
package com.renreria.smartpad.core.commands;

import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public abstract class Command implements BleExecutable {

	/**
	 * Discard timeout in milliseconds.
	 */
	public static final int DEFAULT_DISCARD_AFTER = 10000;

	public static final boolean DEBUG = true;

	public static final int STATE_IDLE = 0;

	public static final int STATE_STARTED = 1;

	public static final int STATE_SENT = 2;

	public static final int STATE_RESPONSE_RECEIVED = 3;

	public static final int STATE_COMPLETE_SUCCESS = 4;

	public static final int STATE_COMPLETE_FAILED = 5;

	private int discardTimeout;

	private int state;

	private Timer timer;

	private TimerTask discardTask;

	private UUID service;

	private UUID writeCharacteristic;

	private UUID responseCharacteristic;

	private Command.Callback commandCallback;

	public Command(UUID _service, UUID _writeCharacteristic, UUID _responseCharacteristic, Command.Callback _callback) {
		this.service = _service;
		this.writeCharacteristic = _writeCharacteristic;
		this.responseCharacteristic = _responseCharacteristic;
		this.commandCallback = _callback;
		state = STATE_IDLE;
		// A daemon timer does not keep the JVM alive while tasks are pending.
		timer = new Timer(true);
		this.discardTimeout = DEFAULT_DISCARD_AFTER;
	}

	public UUID getService() {
		return service;
	}

	public UUID getWriteCharacteristic() {
		return writeCharacteristic;
	}

	public UUID getResponseCharacteristic() {
		return responseCharacteristic;
	}

	public abstract byte[] getCommandBytes(int packetNum);

	public abstract int getCommandPacketsCount();

	protected abstract String getUID();

	public abstract void onCommandSendFailed();

	public abstract void onCommandSent();

	/**
	 * Method is called once response received.
	 * 
	 * @param response
	 *            - response body
	 */
	public abstract void onResponse(byte[] response);

	public boolean processResponse(byte[] value) {
		setState(STATE_RESPONSE_RECEIVED);
		onResponse(value);
		// Rearming after onResponse means that a command finished by onResponse has its timer
		// cancelled instead of rescheduled.
		resetDiscardTimer();
		return isFinished();
	}

	public void setState(int newState) {
		Logger.w(getClass(), Logger.LogType.FILE_TRANSFER, "setState | cmd = " + this + " | current state = " + state + " | new state = " + newState + " | is finished = " + isFinished());
		// Terminal states are sticky. For example, after STATE_COMPLETE_FAILED a later
		// setState(STATE_SENT) is ignored, although it is still logged.
		if (!isFinished()) {
			this.state = newState;
		}
	}

	public int getState() {
		return state;
	}

	public boolean isFinished() {
		return (state == STATE_COMPLETE_SUCCESS || state == STATE_COMPLETE_FAILED);
	}

	/**
	 * Callback for command response.
	 * 
	 */
	public static interface Callback {

		public void onError(SmartPadError error);

	}

	public Command.Callback getCallback() {
		return this.commandCallback;
	}

	public synchronized void resetDiscardTimer() {
		if (discardTask != null) {
			discardTask.cancel();
			discardTask = null;
		}

		if (!isFinished()) {
			discardTask = new TimerTask() {
				@Override
				public void run() {
					processDiscard();
				}
			};
			// A new discardTimeout set through setDiscardTimeout applies from this point on.
			timer.schedule(discardTask, this.discardTimeout);
		} else {
			// Cancelling ends the timer thread. A finished command never leaves its terminal
			// state, so no later reset schedules on this timer.
			timer.cancel();
		}

	}

	public int getDiscardTimeout() {
		return discardTimeout;
	}

	public void setDiscardTimeout(int millis) {
		this.discardTimeout = millis;
	}

	public void startDiscardTimer() {
		resetDiscardTimer();
	}

	private void processDiscard() {
		Logger.w(getClass(), Logger.LogType.FILE_TRANSFER, "processDiscard | discarding command = " + this);
		// A command that is already finished is not reported as failed.
		synchronized (this) {
			if (isFinished()) {
				return;
			}
			setState(STATE_COMPLETE_FAILED);
			timer.cancel();
		}
		commandCallback.onError(SmartPadError.ERROR_NO_RESPONSE_RECEIVED);
	}

}
