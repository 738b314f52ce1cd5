package ru.evdebex.jump.binding.spi;

/**
 * Empty marker interface that declares no methods for implementers.
 */
public interface Preprocessor {
}
