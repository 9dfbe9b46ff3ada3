/*
 * Mutable holder that lets a callee replace a value the caller sees.
 */
package pl.selvalor.ks_aow.common.helper

class RefObject<T>(var refArgValue: T)
