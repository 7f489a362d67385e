/*
 * A single callback that carries a short event code and an object.
 */
package app;

/**
 * Receives the events of the game: the STATE_ codes of MainCanvas and the map's own codes.
 */
public interface GameListener {
	public void handleEvent(short aID, Object aObj);
}
