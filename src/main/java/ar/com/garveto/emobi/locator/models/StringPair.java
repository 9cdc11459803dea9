package ar.com.garveto.emobi.locator.models;

/**
 * The app's EventBus event: a message name (origen) and its payload (message). The constructor
 * takes the name first but stores it in second, and the payload in first. origen and message hold
 * the same two values under the names MapFragment2 reads.
 */
public class StringPair {

    public final String first;
    public final String second;
    public final String origen;
    public final String message;

    public StringPair(String origen, String message) {
        this.second = this.origen = origen;
        this.first = this.message = message;
    }
}
