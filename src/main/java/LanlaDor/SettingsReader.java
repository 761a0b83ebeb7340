/*
 * Reads connection settings on first request and caches each one in a boxed field, where null
 * means not yet read. Headers from the SettingsSource come first, several settings fall back to a
 * default, and text that fails to parse also gives that default.
 */
package LanlaDor;

import java.util.Locale;

public class SettingsReader {

	private SettingsSource provider;
	private Integer verbosity;
	private Boolean queryPassthrough;
	private Boolean disableTelemetry;
	private Boolean realDb;
	private Boolean upperCaseIdentifiers;
	private Locale locale;

	public SettingsReader(SettingsSource provider) {
		this.provider = provider;
	}

	/**
	 * A parse failure falls back to 1, the same default that is passed to toInt.
	 */
	public int getVerbosity() {
		if (verbosity == null) {
			String s = provider.getHeader("Verbosity");

			try {
				verbosity = StringUtil.toInt(s, 1);
			}

			catch (JsonException ex) {
				verbosity = 1;
			}
		}

		return verbosity;
	}

	public boolean isQueryPassthrough() {
		if (queryPassthrough == null) {
			// The header name is itself configurable: the provider's string under
			// ConfigKeys.QueryPassthroughAlternativeName, else "QueryPassthrough".
			String s = provider.getHeader(provider.getString(ConfigKeys.QueryPassthroughAlternativeName, "QueryPassthrough"));

			try {
				queryPassthrough = StringUtil.toBoolean(s, false);
			}

			catch (JsonException ex) {
				queryPassthrough = false;
			}
		}

		return queryPassthrough;
	}

	public boolean isDisableTelemetry() {
		if (disableTelemetry == null) {
			String s = provider.getHeader("DisableTelemetry");

			// When the setting is empty, a value from StringUtil.getProperty is used instead.
			if (StringUtil.isEmpty(s))
				s = StringUtil.getProperty("DisableTelemetry", "false");

			try {
				disableTelemetry = StringUtil.toBoolean(s, false);
			}

			catch (JsonException ex) {
				disableTelemetry = false;
			}
		}

		return disableTelemetry;
	}

	public boolean isRealDb() {
		if (realDb == null) {
			// True only when the RealDB environment property matches "TRUE" according to
			// StringUtil.isEqual.
			realDb = StringUtil.isEqual(EnvUtils.getProperty("RealDB"), "TRUE");
		}

		return realDb;
	}

	public boolean isUpperCaseIdentifiers() {
		if (upperCaseIdentifiers == null) {
			upperCaseIdentifiers = provider.getBoolean("UpperCaseIdentifiers", false);
		}

		return upperCaseIdentifiers;
	}

	/**
	 * The culture header wins over the configured CultureName; if localeOf returns null the lookup
	 * repeats on the next call, since only a non-null locale stays cached.
	 */
	public Locale getLocale() throws JsonException {
		if (locale == null) {
			String s = provider.getHeader("culture");

			if (StringUtil.isEmpty(s))
				s = provider.getString(ConfigKeys.CultureName, null);

			locale = LocaleUtils.localeOf(s);
		}

		return locale;
	}

}
