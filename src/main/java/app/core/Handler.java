/*
 * Two-outcome callback: one method takes a response, the other an error, both untyped.
 */
package app.core;

/**
 * Outcomes are typed as Object, so receivers must cast both response and error.
 */
public class Handler {
    public void accept(Object response) {
        throw null;
    }

    public void reject(Object error) {
        throw null;
    }
}
