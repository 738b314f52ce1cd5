/*
 * Runnable demo that marshals a Greeting to hex, unmarshals it back from the same buffer, then
 * sends it from a connector to an acceptor over a loopback MINA connection. Both ends get the same
 * Jump filter stack and marshaller; the server routes channel 1 to a handler that prints the
 * message and releases a latch the main thread waits on.
 */
package ru.evdebex.jump.example;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBoolean;
import ru.evdebex.jump.annotation.JumpInteger;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.FifoBuffer;
import ru.evdebex.jump.buffer.HexUtils;
import ru.evdebex.jump.protocol.Jump;
import ru.evdebex.jump.protocol.JumpIoHandler;
import ru.evdebex.jump.protocol.JumpMessageHandlerAdapter;

/**
 * Marshals one message, reads it back, then sends it over a loopback MINA connection.
 */
public class Example
{

	/**
	 * Root id 1 marks the class on the wire, and the fields list fixes the order in which the
	 * three fields are written.
	 */
	@JumpRoot(id = 1)
	@JumpStructure(fields = {"id", "name", "urgent"})
	public static class Greeting
	{
		@JumpInteger
		public int id;

		// The name is written with a one-byte length prefix.
		@JumpString(dataLength = DataLength.ONE_BYTE_LENGTH)
		public String name;

		@JumpBoolean
		public boolean urgent;

		@Override
		public String toString()
		{
			return "Greeting [id=" + id + ", name=" + name + ", urgent=" + urgent + "]";
		}
	}

	public static void main(String[] args) throws Exception
	{
		// The multi-class marshaller is shared by the local round trip and both network ends, so
		// each side can tell Greeting by its root id.
		Marshaller marshaller = Marshaller.createMultiClassMarshaller(Greeting.class);

		Greeting greeting = new Greeting();
		greeting.id = 42;
		greeting.name = "hello";
		greeting.urgent = true;

		FifoBuffer buf = new FifoBuffer();
		marshaller.marshall(greeting, buf);
		System.out.println("bytes:      " + HexUtils.toHex(buf.toByteArray()));
		// Unmarshalling consumes the bytes that marshall just pushed into buf.
		System.out.println("read back:  " + marshaller.unmarshal(buf));

		// Released once by the server handler; main waits on it up to 5 seconds.
		final CountDownLatch received = new CountDownLatch(1);
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		Jump.addFilters(acceptor.getFilterChain(), Jump.DEFAULT_FRAME_SIZE, marshaller);
		// Only channel 1 is given a handler, matching the channel used by writeObject below.
		acceptor.setHandler(new JumpIoHandler(new JumpIoHandler.ChannelHandlerPair(1, new JumpMessageHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, int channel, int priority, Object message)
			{
				System.out.println("server got: " + message + " on channel " + channel);
				received.countDown();
			}
		})));
		NioSocketConnector connector = new NioSocketConnector();
		try {
			// Port 0 lets the system pick a free port; getLocalAddress then gives the bound one to
			// connect to.
			acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
			Jump.addFilters(connector.getFilterChain(), Jump.DEFAULT_FRAME_SIZE, marshaller);
			connector.setHandler(new JumpIoHandler());
			ConnectFuture future = connector.connect(acceptor.getLocalAddress());
			future.awaitUninterruptibly(5, TimeUnit.SECONDS);
			// The write can only go ahead once the connect wait above has produced a session.
			Jump.writeObject(future.getSession(), 1, greeting);
			if (!received.await(5, TimeUnit.SECONDS))
				System.out.println("nothing received");
			future.getSession().close(true).awaitUninterruptibly(5, TimeUnit.SECONDS);
		} finally {
			// Disposing both services in finally releases their I/O threads even when a step above
			// throws.
			connector.dispose();
			acceptor.dispose();
		}
	}
}
