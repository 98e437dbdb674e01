/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which MicroEmulator lacks: only what
 * the payment library calls.
 */
package javax.wireless.messaging;

/**
 * Declares none of JSR 120's address or timestamp methods.
 */
public interface Message {
}
