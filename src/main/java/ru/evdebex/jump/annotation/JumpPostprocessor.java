package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to mark method for postprocessing for JumpStructure objects.
 * <p>
 * Method should returns {@code void} type.
 * 
 * For example when amount field got from binary data needed to divide by 100 use following code:
 * 
 * <pre>
 * &#064;JumpFloat
 * &#064;JumpSetProperty(property = "amount")
 * public Float amount;
 * 
 * &#064;JumpPostprocessor
 * public void postprocess() {
 *     amount /= 100;
 * }
 * </pre>
 */

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JumpPostprocessor {
}
