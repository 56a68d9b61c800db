/*
 * Converts beans to JSON and back through one shared Gson instance. Parse errors are caught and
 * returned as null, so callers can check for a bad answer without catching anything.
 */
package belrenor.http;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Turns beans into JSON and back.
 */
public final class DataUtils {
	/**
	 * A Gson instance is thread-safe, so one static copy serves every caller.
	 */
	private static final Gson mGson = new Gson();

	/**
	 * @return the bean of type cls parsed from json, or null when json is empty or does not parse
	 */
	public static Object getObject(Class<?> cls, String json) {
		try {
			return mGson.fromJson(json, cls);
		} catch (JsonParseException e) {
			return null;
		}
	}

	public static String beanToJson(Object bean) {
		return mGson.toJson(bean);
	}
}
