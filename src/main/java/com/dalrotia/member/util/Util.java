package com.dalrotia.member.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.regex.Pattern;

/** Input checks of the member screens, and the friend apps of the same vendor. */
public class Util {

	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/** An 11-digit mobile number. */
	public static boolean checkMobile(String phone) {
		return phone != null && MOBILE.matcher(phone).matches();
	}

	/** True when the text holds a Chinese character. */
	public static boolean checkChinese(String text) {
		return text != null && CHINESE.matcher(text).find();
	}

	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/** The Context of an installed friend app other than this one, or null. */
	public static Context getFriendContext(Context context) {
		for (String pkg : Commons.dalrotiaPackages) {
			if (pkg.equals(context.getPackageName())) {
				continue;
			}
			try {
				return context.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return null;
	}
}
