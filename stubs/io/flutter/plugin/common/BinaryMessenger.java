// Stand-in for the Flutter embedding's BinaryMessenger (not the real engine): a type only; the one
// implementation is DartExecutor.
package io.flutter.plugin.common;

/**
 * Declares none of Flutter's send or handler methods.
 */
public interface BinaryMessenger {
}
