package belrenor.http;

import com.google.gson.Gson;

/**
 * Turns beans into JSON and back.
 */
public final class DataUtils {
	private static final Gson mGson = new Gson();

	/**
	 * @return the bean of type cls parsed from json
	 */
	public static Object getObject(Class<?> cls, String json) {
		return mGson.fromJson(json, cls);
	}

	public static String beanToJson(Object bean) {
		return mGson.toJson(bean);
	}
}
