package com.telnenix.mirror.annotation;

/**
 * Notation indicating that a type should be kept and not be folded/obfuscated.
 */
public @interface Keep
{

}
