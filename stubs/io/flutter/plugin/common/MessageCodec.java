// Stand-in for the Flutter embedding's MessageCodec (not the real engine): a type only; the stand-in
// passes Java objects through unencoded.
package io.flutter.plugin.common;

/**
 * Declares no encode or decode methods, unlike Flutter's.
 */
public interface MessageCodec<T> {
}
