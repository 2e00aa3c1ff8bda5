package site.priridor.pipocaplay;

/**
 * Result of an asynchronous call: one of ok or error is called. Most implementations answer on a
 * background (network) thread, so callers that touch views switch to the UI thread themselves.
 */
public interface Callback<T> {
    void ok(T value);

    void error(String message);
}
