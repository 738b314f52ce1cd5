package ru.evdebex.jump.protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.evdebex.jump.protocol.impl.MarshalledObjectWrapper;

/**
 * Jump message handler. Acts like a switch for different JumpMessageHandlers
 * placed in different channels. Session events are redirected to the
 * SessionHandler.
 */
public class JumpIoHandler extends IoHandlerAdapter
{

	/**
	 * May be null. Session events then get the adapter's defaults, and exceptions also close the
	 * session.
	 */
	private JumpSessionHandler                  sessionHandler;
	/**
	 * Key -1 holds the default handler. ConcurrentHashMap allows changes while messages are being
	 * dispatched, but it rejects null handlers.
	 */
	private Map<Integer, JumpMessageHandler>    handlers = new ConcurrentHashMap<Integer, JumpMessageHandler>();

	private static final Logger LOGGER = LoggerFactory.getLogger(JumpIoHandler.class);

	public static class ChannelHandlerPair
	{
		private int channel;
		private JumpMessageHandler handler;

		public ChannelHandlerPair(int channel, JumpMessageHandler handler)
		{
			this.channel = channel;
			this.handler = handler;
		}

		public int getChannel() {
			return channel;
		}

		public JumpMessageHandler getHandler() {
			return handler;
		}
	}

	/**
	 * @param sessionHandler Further sessionHandler to transfer events to
	 * @param handler Handler for default channel
	 */
	public JumpIoHandler(JumpSessionHandler sessionHandler, JumpMessageHandler handler)
	{
		// The empty pair array reaches the full constructor, which skips a null default handler.
		this(sessionHandler, handler, new ChannelHandlerPair[0]);
	}

	/**
	 * @param sessionHandler Further session handler to transfer events to
	 */
	public JumpIoHandler(JumpSessionHandler sessionHandler)
	{
		// Starts with no handlers, so every received message is only logged until handlers are
		// added.
		this.sessionHandler = sessionHandler;
	}

	/**
	 * @param sessionHandler Further session handler to transfer events to
	 * @param handlers Pairs {channel index - channel handler}
	 */
	public JumpIoHandler(JumpSessionHandler sessionHandler, ChannelHandlerPair... handlers)
	{
		this(sessionHandler);
		for (ChannelHandlerPair pair : handlers)
		{
			// A later pair for the same channel replaces an earlier one; a pair with a null
			// handler throws.
			this.handlers.put(pair.channel, pair.handler);
		}
	}

	/**
	 * @param defaultHandler Handler for default channel
	 * @param handlers Pairs {channel index - channel handler}
	 */
	public JumpIoHandler(JumpMessageHandler defaultHandler, ChannelHandlerPair... handlers)
	{
		this(null, defaultHandler, handlers);
	}

	/**
	 * @param handlers Pairs {channel index - channel handler}
	 */
	public JumpIoHandler(ChannelHandlerPair... handlers)
	{
		this(null, null, handlers);
	}

	/**
	 * @param sessionHandler Further session handler to transfer events to
	 * @param defaultHandler Handler for default channel
	 * @param handlers Pairs {channel index - channel handler}
	 */
	public JumpIoHandler(JumpSessionHandler sessionHandler, JumpMessageHandler defaultHandler, ChannelHandlerPair... handlers)
	{
		this.sessionHandler = sessionHandler;
		// ConcurrentHashMap does not accept null values
		if (defaultHandler != null)
			this.handlers.put(-1, defaultHandler);
		for (ChannelHandlerPair pair : handlers)
		{
			// Pairs are put after the default, so a pair on channel -1 overrides defaultHandler.
			this.handlers.put(pair.channel, pair.handler);
		}
	}

	/**
	 * Adds a channel handler
	 * @param channel channel to use
	 * @param handler handler for channel
	 */
	public void addChannelHandler(int channel, JumpMessageHandler handler)
	{
		// A null handler throws NullPointerException; use removeChannelHandler to drop a channel.
		handlers.put(channel, handler);
	}

	/**
	 * Sets default channel handler
	 * @param handler handler
	 */
	public void setDefaultHandler(JumpMessageHandler handler)
	{
		// Replaces any existing default. Null throws rather than clearing it;
		// removeChannelHandler(-1) clears it.
		handlers.put(-1, handler);
	}

	/**
	 * Removes channel handler for a channel
	 * @param channel channel
	 * @return channel handler
	 */
	public JumpMessageHandler removeChannelHandler(int channel)
	{
		return handlers.remove(channel);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	throws Exception
	{
		if (sessionHandler != null)
			sessionHandler.exceptionCaught(session, cause);
		else
		{
			super.exceptionCaught(session, cause);
			// close(true) closes at once without waiting for pending writes.
			session.close(true);
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	throws Exception
	{
		// Any other type means the marshaller and message filters are missing. MINA routes the
		// exception to exceptionCaught.
		if (!(message instanceof MarshalledObjectWrapper)) {
			throw new IllegalArgumentException("Not a MarshalledObjectWrapper received from channel. Incorrect filter chain.");
		}
		MarshalledObjectWrapper msg = (MarshalledObjectWrapper) message;
		JumpMessageHandler handler = getHandler(msg.getChannel());
		// Messages with neither a channel handler nor a default are dropped after the warning.
		if (handler != null)
			// delegation
			handler.messageReceived(session, msg.getChannel(), msg.getPriority(), msg.getObject());
		else if (LOGGER.isWarnEnabled())
			LOGGER.warn("No handler for channel " + msg.getChannel());
	}

	@Override
	public void messageSent(IoSession session, Object message)
	throws Exception
	{
		if (!(message instanceof MarshalledObjectWrapper)) {
			throw new IllegalArgumentException("Not a MarshalledObjectWrapper sent. Incorrect filter chain.");
		}
		MarshalledObjectWrapper msg = (MarshalledObjectWrapper)message;
		JumpMessageHandler handler = getHandler(msg.getChannel());
		// Unlike receipt, an unhandled sent message is ignored silently.
		if (handler != null)
			handler.messageSent(session, msg.getObject());
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		if (sessionHandler != null)
			sessionHandler.sessionClosed(session);
		else
			super.sessionClosed(session);
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception
	{
		if (sessionHandler != null)
			sessionHandler.sessionCreated(session);
		else
			super.sessionCreated(session);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception
	{
		if (sessionHandler != null)
			sessionHandler.sessionOpened(session);
		else
			super.sessionOpened(session);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
		if (sessionHandler != null)
			sessionHandler.sessionIdle(session, status);
		else
			super.sessionIdle(session, status);
	}

	/**
	 * Returns a handler for a channel, falling back to the default channel handler
	 * @param channel message channel
	 * @return channel handler
	 */
	private JumpMessageHandler getHandler(int channel)
	{
		JumpMessageHandler handler = handlers.get(channel);
		if (handler == null)
			handler = handlers.get(-1);
		return handler;
	}

}
