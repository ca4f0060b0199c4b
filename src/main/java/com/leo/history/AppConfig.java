/*
 * Holds static settings: path is a hidden ".history" folder under external storage, and dbfile
 * inside it is the SQLite file that both the list adapter and the content screen open.
 */
package com.leo.history;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class AppConfig {
	public static SharedPreferences perferences;
	
    public static String path = Environment.getExternalStorageDirectory()
			+ File.separator+".history"+File.separator;
	public static String dbfile = path + "default.jpg";
	public static String dbZip = "default.zip";
	public static int pageSize = 20;
	public static final String DOMOB_ID="YOUR_DOMOB_ID";//在domob注册的账号ID
}
