/*
 * Implements both JumpMessageHandler callbacks as no-ops, so a subclass overrides only the one it
 * needs.
 */
package ru.evdebex.jump.protocol;

import org.apache.mina.core.session.IoSession;

/**
 * Adapter for {@link JumpMessageHandler}.
 */
public class JumpMessageHandlerAdapter implements JumpMessageHandler
{

	@Override
	public void messageReceived(IoSession session, int channel, int priority, Object message) throws Exception
	{
		// does nothing
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception
	{
		// does nothing
	}

}
