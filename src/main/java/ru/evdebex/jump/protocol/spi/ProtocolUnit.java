package ru.evdebex.jump.protocol.spi;

public interface ProtocolUnit {

    /**
     * The largest body, in bytes, that the ProtocolFrameImpl constructor accepts.
     */
    int MAX_FRAME_SIZE = 65520;

    int getChannel();

    /**
     * Returns priority between 0 and 7
     *
     * @return Priority of message
     */
    int getPriority();

    byte[] getBody();

    int getSequence();

    void setSequence(int sequence);
}
