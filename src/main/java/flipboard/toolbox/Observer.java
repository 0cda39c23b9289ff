package flipboard.toolbox;

/** Hears an event: who sent it, what it is and its data. */
public interface Observer {
    void onEvent(Object sender, Object message, Object data);
}
