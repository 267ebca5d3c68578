/*
 * Builds names and web addresses for images kept on a hub service. The base address is the service
 * root joined with an optional corporation segment and then the app id or name. An image address
 * is that base joined with a name made of the image id, mode, size and extension.
 */
package collaboration.infrastructure.services;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.cache.BaseCache;

public class ImageHubService {
	public final static int TIMEOUT = 20000;
	private BaseCache _cache;
	private String _serviceUrl;

	public ImageHubService(String baseUrlWithCorporationId,
			String appIdOrName, BaseCache cache) {
		this._cache = cache;
		this._serviceUrl = UrlUtility.combine(baseUrlWithCorporationId,
				appIdOrName);
	}

	public ImageHubService(String baseUrl, String corporationId,
			String appIdOrName, BaseCache cache) {
		this._cache = cache;

		String corpUrl = UrlUtility.combine(baseUrl, corporationId);
		this._serviceUrl = UrlUtility.combine(corpUrl, appIdOrName);
	}

	public String getImageName(Guid imageId, int mode, int width, int height,
			String fileExt) {
		// Mode 5 ignores the requested size, and both parts become 1.
		if (mode == 5) {
			width = height = 1;
		}
		// For example, mode 2 at 100 by 80 with "jpg" gives "<id>_2_100_80.jpg".
		return (new StringBuilder(String.valueOf(imageId.toString())))
				.append("_").append(mode).append("_").append(width)
				.append("_").append(height).append(".").append(fileExt)
				.toString();
	}

	public String getImageUrl(Guid imageId, int mode, int width, int height,
			String fileExt) {
		return UrlUtility.combine(_serviceUrl,
				getImageName(imageId, mode, width, height, fileExt));
	}
}
