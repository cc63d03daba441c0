package game;

/**
 * Receives callbacks from a screen; handleEvent also gets the item concerned.
 */
public
interface SceneListener {
    public
    void onUpdate(BaseScreen screen);

    public
    void handleEvent(BaseScreen screen, Item item);
} //SceneListener
