/*
 * Loopback MINA tests of the Jump protocol stack: frame splitting, channel and priority delivery,
 * routing to channel handlers, session events, exception handling and hex logging. Each test
 * passes its filter setup as a Filters lambda to connect, which applies it to both acceptor and
 * connector, binds, connects and returns the client session. Handlers record what they get into
 * blocking queues that the test polls with a 5-second limit, and the services are disposed after
 * each test.
 */
package ru.evdebex.jump.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.After;
import org.junit.Test;
import org.slf4j.Logger;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.HexUtils;
import ru.evdebex.jump.protocol.JumpIoHandler.ChannelHandlerPair;
import ru.evdebex.jump.protocol.impl.ProtocolMessageImpl;
import ru.evdebex.jump.protocol.spi.ProtocolFrame;

public class ProtocolTest
{
	@JumpRoot(id = 1)
	@JumpStructure(fields = {"text"})
	public static class Note
	{
		// A two-byte big-endian length prefix lets the text exceed 255 bytes and shows up as 00 0E
		// in the logger dump.
		@JumpString(dataLength = DataLength.TWO_BYTES_BIG_ENDIAN_LENGTH)
		public String text;

		public Note()
		{
		}

		Note(String text)
		{
			this.text = text;
		}
	}

	/** Queues what a channel handler gets as "channel/priority/text". */
	static class Recorder extends JumpMessageHandlerAdapter
	{
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		final BlockingQueue<Object> sent = new LinkedBlockingQueue<Object>();

		@Override
		public void messageReceived(IoSession session, int channel, int priority, Object message)
		{
			// Encodes each delivery as "channel/priority/text" so a test can compare it with one
			// string.
			received.add(channel + "/" + priority + "/" + ((Note) message).text);
		}

		@Override
		public void messageSent(IoSession session, Object message)
		{
			// Holds the sent objects so a test can check that the object written is the one
			// reported.
			sent.add(message);
		}
	}

	static class Failing extends JumpMessageHandlerAdapter
	{
		@Override
		public void messageReceived(IoSession session, int channel, int priority, Object message)
		{
			// Throws from every delivery to drive the session's exception path.
			throw new IllegalStateException("handler failed");
		}
	}

	/**
	 * Records each session event as a short string; the idle event includes the status, which for
	 * BOTH_IDLE reads "both idle".
	 */
	static class Events implements JumpSessionHandler
	{
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

		public void sessionOpened(IoSession session) { events.add("opened"); }
		public void sessionCreated(IoSession session) { events.add("created"); }
		public void sessionClosed(IoSession session) { events.add("closed"); }
		public void exceptionCaught(IoSession session, Throwable cause) { events.add("exception " + cause.getMessage()); }
		public void sessionIdle(IoSession session, IdleStatus status) { events.add("idle " + status); }
	}

	interface Filters
	{
		void addTo(DefaultIoFilterChainBuilder chain);
	}

	/**
	 * One marshaller, knowing only Note, serves every test and both sides of each connection.
	 */
	private static final Marshaller MARSHALLER = Marshaller.createMultiClassMarshaller(Note.class);

	/**
	 * JUnit makes a new test instance per test, so each test gets its own acceptor and connector.
	 */
	private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
	private final NioSocketConnector connector = new NioSocketConnector();

	@After
	public void dispose()
	{
		// Immediate disposal keeps a test from waiting on sessions left open.
		connector.dispose(true);
		acceptor.dispose(true);
	}

	private IoSession connect(Filters filters, IoHandler server, IoHandler client) throws Exception
	{
		// The acceptor's filters and handler are set before bind, and the connector's before
		// connect.
		filters.addTo(acceptor.getFilterChain());
		acceptor.setHandler(server);
		acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
		filters.addTo(connector.getFilterChain());
		connector.setHandler(client);
		ConnectFuture future = connector.connect(acceptor.getLocalAddress());
		// Fails the test if the connection does not complete within 5 seconds, instead of
		// returning an unconnected session.
		assertTrue(future.await(5, TimeUnit.SECONDS));
		return future.getSession();
	}

	private static String next(BlockingQueue<String> queue) throws InterruptedException
	{
		// Returns null if nothing arrives within 5 seconds, which the assertions then report as a
		// failure.
		return queue.poll(5, TimeUnit.SECONDS);
	}

	/** Waits for an event, passing over others such as repeated idle events. */
	private static void await(BlockingQueue<String> events, String expected) throws InterruptedException
	{
		// The null check stops the loop with a failure once the queue stays empty for 5 seconds.
		for (String event = next(events); !expected.equals(event); event = next(events))
			assertNotNull("no event '" + expected + "'", event);
	}

	@Test
	public void multiFrameStackSplitsLargeMessages() throws Exception
	{
		final AtomicInteger frames = new AtomicInteger();
		Recorder server = new Recorder();
		Recorder client = new Recorder();
		// Placed after the unit encoder, this counts each ProtocolFrame on its way up the
		// receiving side's chain.
		final IoFilterAdapter frameCounter = new IoFilterAdapter() {
			@Override
			public void messageReceived(NextFilter nextFilter, IoSession s, Object message) throws Exception
			{
				if (message instanceof ProtocolFrame)
					frames.incrementAndGet();
				super.messageReceived(nextFilter, s, message);
			}
		};
		IoSession session = connect(chain -> {
			// A frame size of 16 forces a 104-byte message to be split.
			Jump.addFilters(chain, 16, MARSHALLER);
			chain.addAfter(Jump.FILTER_UNIT_ENCODER, "frame-counter", frameCounter);
		}, new JumpIoHandler(new ChannelHandlerPair(2, server)), new JumpIoHandler(new ChannelHandlerPair(2, client)));
		String text = new String(new char[100]).replace('\0', 'x');
		Note note = new Note(text);
		// Channel 2 and priority 6 must both survive the split and the reassembly.
		Jump.writeObject(session, 2, 6, note);

		assertEquals("2/6/" + text, next(server.received));
		// 2 bytes of class id, 2 of length and 100 of text make 7 frames of 16 bytes
		assertEquals(7, frames.get());
		// The client is told once about the sent object, and it is the same Note instance that was
		// written.
		assertSame(note, client.sent.poll(5, TimeUnit.SECONDS));
		assertTrue(client.sent.isEmpty());

		// A message built with a body keeps it when more is added.
		ProtocolMessageImpl whole = new ProtocolMessageImpl(2, 6, new byte[] {1, 2});
		whole.addBody(new byte[] {3});
		assertArrayEquals(new byte[] {1, 2, 3}, whole.getBody());
	}

	@Test
	public void singleFrameStackWithChannelsOnlyKeepsTheChannel() throws Exception
	{
		Recorder byDefault = new Recorder();
		Recorder channel3 = new Recorder();
		// This flag set keeps the channel but not the priority, so priority 6 arrives as 0 and
		// channel 3 still reaches its own handler.
		IoSession session = connect(chain -> Jump.addFilters(chain, MARSHALLER, true, false, false),
				new JumpIoHandler(byDefault, new ChannelHandlerPair(3, channel3)), new JumpIoHandler());
		Jump.writeObject(session, 3, 6, new Note("three"));
		assertEquals("3/0/three", next(channel3.received));
		assertTrue(byDefault.received.isEmpty());
	}

	@Test
	public void writeObjectDefaultsToChannelZeroAndPriorityFour() throws Exception
	{
		Recorder byDefault = new Recorder();
		IoSession session = connect(chain -> Jump.addFilters(chain, Jump.DEFAULT_FRAME_SIZE, MARSHALLER),
				new JumpIoHandler(byDefault), new JumpIoHandler());
		// Without a channel or priority the write uses channel 0 and priority 4; giving only a
		// channel still keeps priority 4.
		Jump.writeObject(session, new Note("a"));
		Jump.writeObject(session, 3, new Note("b"));
		assertEquals("0/4/a", next(byDefault.received));
		assertEquals("3/4/b", next(byDefault.received));
	}

	@Test
	public void ioHandlerRoutesByChannelAndFallsBackToDefault() throws Exception
	{
		Recorder firstDefault = new Recorder();
		Recorder secondDefault = new Recorder();
		Recorder channel1 = new Recorder();
		Recorder channel2 = new Recorder();
		// The null session handler is cast so the constructor taking a session handler, a default
		// handler and pairs is chosen.
		JumpIoHandler handler = new JumpIoHandler((JumpSessionHandler) null, firstDefault, new ChannelHandlerPair(1, channel1));
		// the single-frame stack with its defaults carries channel and priority
		IoSession session = connect(chain -> Jump.addFilters(chain, MARSHALLER), handler, new JumpIoHandler());
		Jump.writeObject(session, 1, 5, new Note("to 1"));
		// Channel 5 has no handler, so it falls back to the default handler.
		Jump.writeObject(session, 5, new Note("to 5"));
		assertEquals("1/5/to 1", next(channel1.received));
		assertEquals("5/4/to 5", next(firstDefault.received));

		handler.addChannelHandler(2, channel2);
		// removeChannelHandler returns the handler it removes.
		assertSame(channel1, handler.removeChannelHandler(1));
		handler.setDefaultHandler(secondDefault);
		// With channel 1 removed, this goes to the new default handler, and nothing reaches the
		// first default.
		Jump.writeObject(session, 1, new Note("again 1"));
		Jump.writeObject(session, 2, new Note("to 2"));
		assertEquals("1/4/again 1", next(secondDefault.received));
		assertEquals("2/4/to 2", next(channel2.received));
		assertTrue(channel1.received.isEmpty() && firstDefault.received.isEmpty());
	}

	@Test
	public void sessionEventsReachTheSessionHandler() throws Exception
	{
		Events events = new Events();
		// A one-second idle time on the acceptor makes an idle event arrive soon after open.
		acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 1);
		IoSession session = connect(chain -> Jump.addFilters(chain, MARSHALLER), new JumpIoHandler(events, new Failing()), new JumpIoHandler());
		assertEquals("created", next(events.events));
		assertEquals("opened", next(events.events));
		assertEquals("idle both idle", next(events.events));

		Jump.writeObject(session, new Note("fail"));
		// The exception thrown by Failing reaches the session handler; await skips the idle events
		// that keep arriving meanwhile.
		await(events.events, "exception handler failed");
		session.close(true);
		await(events.events, "closed");
	}

	@Test
	public void exceptionWithoutSessionHandlerClosesTheSession() throws Exception
	{
		// With no session handler, the server closes the session after the handler throws, and the
		// client sees its close future complete.
		IoSession session = connect(chain -> Jump.addFilters(chain, MARSHALLER), new JumpIoHandler(new Failing()), new JumpIoHandler());
		Jump.writeObject(session, new Note("fail"));
		assertTrue(session.getCloseFuture().await(5, TimeUnit.SECONDS));
	}

	@Test
	public void loggerDumpsSentAndReceivedFrames() throws Exception
	{
		final BlockingQueue<String> dumps = new LinkedBlockingQueue<String>();
		// A proxy Logger keeps only three-argument debug calls, joining the format string with the
		// third argument, which is the hex dump.
		Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class},
				(proxy, method, args) -> {
					if (method.getName().equals("debug") && args.length == 3)
						dumps.add(args[0] + "" + args[2]);
					return null;
				});
		IoSession session = connect(chain -> {
			Jump.addFilters(chain, MARSHALLER, false, false, true);
			Jump.addLogger(chain, new JumpLogger(logger));
		}, new JumpIoHandler(), new JumpIoHandler());
		Jump.writeObject(session, new Note("hello, world!!"));

		// frame length 0x14 with itself, class id 1, text length 14 and the text
		IoBuffer frame = IoBuffer.wrap(HexUtils.fromHex("00 14 01 00 00 0E" + HexUtils.toHex("hello, world!!".getBytes("ASCII"))));
		// Each dump line has a four-digit hex offset, two groups of eight bytes split by '|', then
		// the printable characters, with '.' for the rest; a short last line is padded to 56
		// characters.
		String dump = "0000: 00 14 01 00 00 0E 68 65 | 6C 6C 6F 2C 20 77 6F 72    ......he llo, wor\n"
				+ String.format("%-56s   ld!!\n", "0010: 6C 64 21 21");
		assertEquals(dump, JumpLogger.makeHexDump(frame));
		// makeHexDump reads the buffer without moving its position.
		assertEquals(0, frame.position());
		// The sending side logs first, then the receiving side, since both chains carry the
		// logger.
		assertEquals("Sent to '{}': \n{}" + dump, next(dumps));
		assertEquals("Received from '{}': \n{}" + dump, next(dumps));
	}

	@Test
	public void cloneObjectMakesAnEqualSeparateCopy() throws Exception
	{
		Note note = new Note("copy me");
		// cloneObject gives a separate instance with the same field values.
		Note copy = Jump.cloneObject(note);
		assertNotSame(note, copy);
		assertEquals("copy me", copy.text);
	}
}
