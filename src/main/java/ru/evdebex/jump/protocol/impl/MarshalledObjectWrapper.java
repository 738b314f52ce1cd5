/*
 * Immutable holder pairing an application object with the channel and priority it is sent on or
 * was received on.
 */
package ru.evdebex.jump.protocol.impl;

public class MarshalledObjectWrapper {

	private int channel;

	private int priority;

	private Object object;

	public MarshalledObjectWrapper(int channel, int priority, Object object) {
		this.channel = channel;
		this.priority = priority;
		this.object = object;
	}

	public int getChannel() {
		return channel;
	}

	public int getPriority() {
		return priority;
	}

	public Object getObject() {
		return object;
	}
}
