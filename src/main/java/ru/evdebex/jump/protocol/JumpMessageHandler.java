package ru.evdebex.jump.protocol;

import org.apache.mina.core.session.IoSession;

/**
 * Interface to be implemented to handle Jump messages
 */
public interface JumpMessageHandler
{

	/**
	 * Is invoked when message is transferred from other side.
	 * @param session session
	 * @param channel message channel
	 * @param priority message priority
	 * @param message message
	 * @throws Exception if exception occurred
	 */
	public void messageReceived(IoSession session, int channel, int priority, Object message) throws Exception;

	/**
	 * Is invoked when a message is written into session.
	 * @param session session
	 * @param message message
	 * @throws Exception if exception occurred
	 */
	public void messageSent(IoSession session, Object message) throws Exception;

}
