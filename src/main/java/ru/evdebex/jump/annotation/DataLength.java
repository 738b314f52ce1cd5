package ru.evdebex.jump.annotation;

/**
 * Data length value type
 */
public enum DataLength {
    /**
     * Infinite length
     */
    INFINITE,
    /**
     * Fixed length
     */
    FIXED_LENGTH,
    /**
     * One byte data length
     */
    ONE_BYTE_LENGTH,
    /**
     * Two bytes little endian data length
     */
    TWO_BYTES_LITTLE_ENDIAN_LENGTH,
    /**
     * Two byte big endian data length
     */
    TWO_BYTES_BIG_ENDIAN_LENGTH,
    /**
     * One nibble data length
     */
    ONE_BCD,
    /**
     * Two nibbles data length
     */
    TWO_BCD,
    /**
     * Three nibbles data length
     */
    THREE_BCD,
    /**
     * One byte zero terminated data
     */
    ONE_BYTE_ZTD,
    /**
     * Two byte zero terminated data
     */
    TWO_BYTE_ZTD,
    /**
     * BER encoded data
     */
    BERTLV,
    /**
     * Four byte big endian data length
     */
    FOUR_BYTES_BIG_ENDIAN_LENGTH
}
