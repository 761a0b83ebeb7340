package LanlaDor;

/** Switches of the SQL layer; each reads the ConfigKeys entry of the same name. */
public enum SettingKey {
    /**
     * Each name must equal a ConfigKeys constant, or isEnabled throws IllegalArgumentException.
     */
    AllowScalarFunctions
}
