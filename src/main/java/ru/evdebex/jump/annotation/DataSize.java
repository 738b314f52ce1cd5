package ru.evdebex.jump.annotation;

/**
 * Data size value type
 */
public enum DataSize {
    /**
     * Tiny size (one byte)
     */
    TINY,
    /**
     * Small size (short)
     */
    SMALL,
    /**
     * Large size (integer)
     */
    LARGE;
}
