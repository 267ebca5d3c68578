package collaboration.infrastructure.AudioManager;

/**
 * A screen that plays voice messages: the player asks it to follow the proximity sensor while a
 * record plays, and to stop after.
 */
public interface BOAudioManagerInterface {
    void registerProximinySensor();

    void unregisterProximinySensor();
}
