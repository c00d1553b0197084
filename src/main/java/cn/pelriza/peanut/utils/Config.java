package cn.pelriza.peanut.utils;

import android.os.Environment;

/**
 * Application paths, service addresses and the default update interval kept as a string.
 */
public class Config {
	public static final String APP_ROOT_DIR = "/data/data/cn.pelriza.peanut/";
	public static final String SDCORD_FLODER = Environment.getExternalStorageDirectory().getPath();
	public static final String URL_91WENWEN_WEB = "https://www.survey-portal.example";
	public static final String URI_91WENWEN_API = URL_91WENWEN_WEB+"/api/index.php";
	public static final String DEFAULT_UPDATE_SEPARATE = "60";
	/**
	 * The panel's web API; the system property peanut.api.url points the app at another server.
	 */
	public static final String URI_PANEL_API = System.getProperty("peanut.api.url", "https://www.panel-site.example/api/index.php");
}
