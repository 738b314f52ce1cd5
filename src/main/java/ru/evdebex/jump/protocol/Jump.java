package ru.evdebex.jump.protocol;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.FifoBuffer;
import ru.evdebex.jump.protocol.impl.FrameEncoderFilter;
import ru.evdebex.jump.protocol.impl.FramingFilter;
import ru.evdebex.jump.protocol.impl.MarshalledObjectWrapper;
import ru.evdebex.jump.protocol.impl.MarshallerFilter;
import ru.evdebex.jump.protocol.impl.MessageFilter;
import ru.evdebex.jump.protocol.impl.MultiFrameMessagesFactory;
import ru.evdebex.jump.protocol.impl.PriorityOrderFilter;
import ru.evdebex.jump.protocol.impl.ProtocolUnitFilter;
import ru.evdebex.jump.protocol.impl.SingleFrameMessagesFactory;

/**
 * Defines protocol constants and helpers of the <b>Jump</b> protocol:
 * setting up the filter chain, writing objects to a session on a channel
 * with a priority, and cloning objects through marshalling.
 */
public class Jump
{
	/** the default frame size. */
	public static final int DEFAULT_FRAME_SIZE = 1024;

	/**
	 * Each name is the key of its filter in the chain builder; addLogger finds FILTER_ENCODER by
	 * this name, so renaming it breaks logger placement.
	 */
	public static final String	FILTER_ENCODER         = "jump-encoder";
	public static final String	FILTER_UNIT_ENCODER    = "jump-unit-encoder";
	public static final String	FILTER_PRIORITY_SORTER = "jump-priority";
	public static final String	FILTER_FRAMING         = "jump-framing";
	public static final String	FILTER_MSG_WRAPPER     = "jump-msgwrapper";
	public static final String	FILTER_MARSHALLER      = "jump-marshaller";
	public static final String	FILTER_LOGGER          = "jump-logger";

	/**
	 * Adds protocol filters to the chain.
	 * @param chain filter chain builder
	 * @param frameSize buffer frame size
	 * @param marshaller marshaller
	 */
	public static void addFilters(DefaultIoFilterChainBuilder chain, int frameSize, Marshaller marshaller)
	{
		// frame encoder
		chain.addLast(FILTER_ENCODER,
				new FrameEncoderFilter());
		// Filters are added with addLast, so the frame encoder sits nearest the I/O side and the
		// marshaller nearest the handler. In MINA, writes pass from marshaller to encoder and
		// received data from encoder to marshaller, so reordering changes the pipeline.
		chain.addLast(FILTER_UNIT_ENCODER,
				new ProtocolUnitFilter(new MultiFrameMessagesFactory(true, true)));
		chain.addLast(FILTER_PRIORITY_SORTER,
				new PriorityOrderFilter());
		// framing filter
		chain.addLast(FILTER_FRAMING,
				new FramingFilter(frameSize));
		// message extractor
		chain.addLast(FILTER_MSG_WRAPPER,
				new MessageFilter());
		// marshaller
		chain.addLast(FILTER_MARSHALLER,
				new MarshallerFilter(marshaller));
	}

	/**
	 * Adds protocol filters to the chain.
	 * @param chain filter chain builder
	 * @param marshaller marshaller
	 * @param useChannels whether channels must be supported or not
	 * @param usePriority whether priority must be supported or not
	 * @param includeFrameLength whether frame length must be included or not
	 */
	public static void addFilters(DefaultIoFilterChainBuilder chain, Marshaller marshaller, boolean useChannels, boolean usePriority, boolean includeFrameLength)
	{
		// frame encoder
		chain.addLast(FILTER_ENCODER,
				new FrameEncoderFilter(includeFrameLength));
		// Unlike the frame-size variant, this chain has no priority sorter and no framing filter.
		chain.addLast(FILTER_UNIT_ENCODER,
				new ProtocolUnitFilter(new SingleFrameMessagesFactory(usePriority, useChannels)));
		// message extractor
		chain.addLast(FILTER_MSG_WRAPPER,
				new MessageFilter());
		// marshaller
		chain.addLast(FILTER_MARSHALLER,
				new MarshallerFilter(marshaller));
	}

	/**
	 * Adds protocol filters to the chain.
	 * @param chain filter chain builder
	 * @param marshaller marshaller
	 */
	public static void addFilters(DefaultIoFilterChainBuilder chain, Marshaller marshaller)
	{
		// Channels, priority and frame length are all enabled by default.
		addFilters(chain, marshaller, true, true, true);
	}

	/**
	 * @param session session to write
	 * @param channel channel to write
	 * @param priority object priority
	 * @param obj object to send
	 * @return write future
	 */
	public static WriteFuture writeObject(IoSession session, int channel, int priority, Object obj)
	{
		// The wrapper carries channel and priority with the object. JumpIoHandler.messageSent
		// throws for any other message type, so bare objects can't be written to a session it
		// handles.
		return session.write(new MarshalledObjectWrapper(channel, priority, obj));
	}

	/**
	 * @param session session to write
	 * @param channel channel to write
	 * @param obj object to send
	 * @return write future
	 */
	public static WriteFuture writeObject(IoSession session, int channel, Object obj)
	{
		// 4 is the priority used whenever none is given.
		return writeObject(session, channel, 4, obj);
	}

	/**
	 * @param session session to write
	 * @param obj object to send
	 * @return write future
	 */
	public static WriteFuture writeObject(IoSession session, Object obj)
	{
		// Channel 0 is a real channel, not the -1 key JumpIoHandler uses for its default handler.
		// It goes to a channel-0 handler if one is registered, otherwise to the default.
		return writeObject(session, 0, 4, obj);
	}

	/**
	 * Adds a {@link JumpLogger} to the IoFilterChainBuilder.
	 * @param filterChain filter chain builder
	 * @param jumpLogger logger
	 */
	public static void addLogger(DefaultIoFilterChainBuilder filterChain, JumpLogger jumpLogger)
	{
		// FILTER_ENCODER must already be in the chain, so call this after addFilters. The logger
		// then sits on the I/O side, where it sees only the IoBuffers it accepts.
		filterChain.addBefore(FILTER_ENCODER, FILTER_LOGGER, jumpLogger);
	}

	/**
	 * Clones an object through marshaling it with new instance of single class marshaller.
	 * @param <T> type of cloned object
	 * @param o object to clone
	 * @return cloned instance
	 * @throws JumpException if marshalling error occurs
	 */
	@SuppressWarnings("unchecked")
	public static <T> T cloneObject(T o) throws JumpException
	{
		// o must not be null, since its runtime class picks the marshaller.
		FifoBuffer buf = new FifoBuffer();
		Marshaller marshaller = Marshaller.createSingleClassMarshaller(o.getClass());
		marshaller.marshall(o, buf);
		// Unmarshals from a new buffer built from the marshalled bytes, not from buf itself.
		return (T)marshaller.unmarshal(new FifoBuffer(buf.toByteArray()));
	}

}
