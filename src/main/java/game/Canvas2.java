/*
 * One callback through which short event codes travel with an object.
 */
package game;

/**
 * Receives the short event codes. GameCanvas dispatches them; a SpriteWorld handles its own and
 * forwards the rest to its listener.
 */
public interface Canvas2 {
    void handleEvent(short eventType, Object param);
}
