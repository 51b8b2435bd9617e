/*
 * Plain stand-in for the phone's SMS (JSR-120 javax.wireless.messaging), which MicroEmulator
 * does not serve: only what the MIDlet calls.
 */
package javax.wireless.messaging;

public interface Message {
}
