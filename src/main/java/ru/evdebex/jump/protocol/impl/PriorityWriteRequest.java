/*
 * Ordering keys for PriorityOrderFilter's queue: priority, then sequence, then subsequence.
 */
package ru.evdebex.jump.protocol.impl;

public interface PriorityWriteRequest {
    
    int getSequence();
    
    int getPriority();
    
    int getSubSequence();
}
