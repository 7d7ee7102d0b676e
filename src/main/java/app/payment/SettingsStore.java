package app.payment;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {

	/**
	 * Reads and writes share the "Sylavex" preferences file, opened in private mode 0; apply()
	 * saves asynchronously.
	 */
	public static String getString(Context context, String key, String defaultValue) {
		return context.getSharedPreferences("Sylavex", 0).getString(key, defaultValue);
	}

	public static void putString(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("Sylavex", 0).edit();
		editor.putString(key, value);
		editor.apply();
	}

}
