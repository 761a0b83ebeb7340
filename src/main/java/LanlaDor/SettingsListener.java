package LanlaDor;

/** Named by SettingsSource; no part of this program supplies one. */
public interface SettingsListener {
}
