package ru.evdebex.jump.protocol;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * This interface represents the session events of {@link org.apache.mina.core.service.IoHandler}.
 * Session events are transferred to this one from {@link JumpIoHandler}.
 */
public interface JumpSessionHandler
{

	public void sessionOpened(IoSession session) throws Exception;

	public void sessionCreated(IoSession session) throws Exception;

	public void sessionClosed(IoSession session) throws Exception;

	/**
	 * When set, this replaces JumpIoHandler's own handling, which closes the session. The
	 * implementation decides whether to close.
	 */
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception;

	/**
	 * JumpIoHandler forwards this event like the other four.
	 */
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception;

}
