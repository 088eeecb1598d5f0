package unnamed;

/** The element type of a notification action's remote-input arrays. */
public class RemoteInputData {
}
