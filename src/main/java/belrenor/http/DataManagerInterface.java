/*
 * Callback that takes a response body string, or null when the request failed.
 */
package belrenor.http;

public interface DataManagerInterface {
	void getDataOnResult(String mResponseBody);
}
