package unnamed;

/** A user setting, read each time it is asked for. */
public interface SettingValue<T> {
    T get();
}
