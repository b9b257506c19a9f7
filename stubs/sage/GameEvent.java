// Small replacement for the sage game engine (not served here), written from its callers.
package sage;

/** What the game tells the engine; the sound manager plays a sound for some of them. */
public interface GameEvent {
}
