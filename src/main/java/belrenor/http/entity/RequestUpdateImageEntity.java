/*
 * Carries the caller's image version; when Gson serialises it, the field name becomes the JSON
 * key.
 */
package belrenor.http.entity;

/**
 * Body of the update check: the image version the caller has now.
 */
public class RequestUpdateImageEntity {
	private int version;

	public RequestUpdateImageEntity(int version) {
		this.version = version;
	}
}
