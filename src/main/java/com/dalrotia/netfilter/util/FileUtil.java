package com.dalrotia.netfilter.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Files that the app ships. */
public class FileUtil {

	/** The text of the named asset, trimmed, or "" when it cannot be read. */
	public static String readFile(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			UploadFile.copy(in, out);
			in.close();
			return out.toString("UTF-8").trim();
		} catch (IOException e) {
			return "";
		}
	}
}
