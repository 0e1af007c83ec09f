/*
 * Stand-in for the Android support library's ContextCompat (not served by the reachable
 * registries): only getColor, handed on to the framework's Context.getColor.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

	public static int getColor(Context context, int id) {
		// Calls Context.getColor on every API level; the support library does so only from API 23.
		return context.getColor(id);
	}
}
