/*
 * A ProtocolUnit that also reports its frame number and total frame count.
 */
package ru.evdebex.jump.protocol.spi;

public interface ProtocolFrame extends ProtocolUnit {

    int getTotalFrames();

    int getFrameNo();
}
