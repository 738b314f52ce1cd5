/*
 * Logs each IoBuffer written or received as a debug-level hex dump, then passes it on unchanged.
 * Any other message type throws JumpException, so the filter must sit where messages are still raw
 * buffers; Jump.addLogger puts it before the encoder filter.
 */
package ru.evdebex.jump.protocol;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.slf4j.Logger;

import ru.evdebex.jump.JumpException;

/** This is a logging filter for Jump protocol. 
 */
public class JumpLogger extends IoFilterAdapter
{

	/** logger */
	private Logger logger;

	/** @param logger logger to write buffer dumps to */
	public JumpLogger(Logger logger)
	{
		this.logger = logger;
	}

	@Override
	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		if (!(writeRequest.getMessage() instanceof IoBuffer))
			throw new JumpException("Cannot log anything except IoBuffer");
		IoBuffer buf = (IoBuffer) writeRequest.getMessage();
		logger.debug("Sent to '{}': \n{}", getSessionPeer(session), makeHexDump(buf));
		super.filterWrite(nextFilter, session, writeRequest);
	}

	/**
	 * Makes human-readable string representation of buffer.
	 * @param buf buffer
	 * @return string representation of buffer
	 */
	public static String makeHexDump(IoBuffer buf)
	{
		StringBuilder res = new StringBuilder();
		StringBuilder left = new StringBuilder();
		StringBuilder right = new StringBuilder();

		// Dumping reads the buffer with get(), so the start position is saved here and restored at
		// the end; without that the next filter would get an already-consumed buffer.
		int mark = buf.position();
		int n = 0;
		while (buf.remaining() > 0) {
			byte b = buf.get();
			// Each row opens with a four-hex-digit offset taken from the low 16 bits of n, e.g.
			// 0010 for the second row.
			if (n % 16 == 0) {
				appendHex(left, (byte)(n >> 8));
				appendHex(left, (byte)n);
				left.append(": ");
			}

			appendHex(left, b);
			left.append(' ');
			right.append(b < 32 && b >= 0 ? '.' : (char)(b + 256 & 0xFF));
			if (n % 16 == 7) {
				left.append("| ");
				right.append(' ');
			}

			n++;
			if (n % 16 == 0) {
				res.append(left);
				res.append("   ");
				res.append(right);
				res.append('\n');
				left.setLength(0);
				right.setLength(0);
			}
		}

		// A partial last row is padded to column 56, the width of a full row (6 offset chars, 16 ×
		// 3 byte chars, 2 for the separator), so its text lines up; 20 bytes give one full row and
		// a 4-byte row.
		if (right.length() > 0) {
			res.append(left);
			for (int i = left.length(); i < 56; i++) {
				res.append(' ');
			}
			res.append("   ");
			res.append(right);
			res.append('\n');
		}

		buf.position(mark);
		return res.toString();
	}

	/**
	 * Appends two hex digits of a byte.
	 * @param buf string buffer
	 * @param b byte
	 */
	private static void appendHex(StringBuilder buf, byte b)
	{
		// Emits the high nibble, then the low one; the mask drops sign-extended bits, so byte -1
		// gives FF.
		for (int i = 4; i >= 0; i -= 4) {
			int c = (b >> i) & 0xF;
			if (c >= 0 && c <= 9)
				buf.append((char)(c + '0'));
			else
				buf.append((char)(c - 10 + 'A'));
		}
	}

	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		if (!(message instanceof IoBuffer))
			throw new JumpException("Cannot log anything except IoBuffer");
		IoBuffer buf = (IoBuffer) message;
		logger.debug("Received from '{}': \n{}", getSessionPeer(session), makeHexDump(buf));
		super.messageReceived(nextFilter, session, message);
	}

	/**
	 * @param session session
	 * @return string representing session peer
	 */
	protected String getSessionPeer(IoSession session)
	{
		return session.getRemoteAddress().toString();
	}

}
