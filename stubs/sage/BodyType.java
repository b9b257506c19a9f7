// Small replacement for the sage game engine (not served here), written from its callers.
package sage;

public enum BodyType {
    Circular
}
