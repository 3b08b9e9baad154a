/*
 * Asks the update service for the program-manager app on a background thread, then offers the
 * download in a dialog run through the caller's Handler. On confirmation, download saves the apk
 * in the app's files folder and opens the package installer. The download posts
 * CommActivity.MSG_SHOW_PROGRESS and MSG_DISMISS_PROGRESS to the same Handler and polls the static
 * CommActivity.isCancelDownload between reads, so the activity behind that Handler drives both the
 * progress view and cancellation.
 */
package com.dalrotia.netfilter.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.dalrotia.netfilter.CommActivity;
import com.dalrotia.netfilter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Offers, downloads and opens the installer of the program-manager app. */
public class DownApp {

	public static final String PACKAGE_NAME = "com.dalrotia.cxgl.programmanage";

	/** Asks the update service at url for the latest program manager and offers its download. */
	public static void checkVersion(final Activity activity, final Handler handler, final String url) {
		// The network request stays off the calling thread; only the result is handed to the
		// Handler.
		new Thread(new Runnable() {
			public void run() {
				final String apkUrl = latestUrl(url);
				// The Toast, the dialog and the later startActivity all run on the Handler's
				// thread, so it must be one that can show UI.
				handler.post(new Runnable() {
					public void run() {
						if (apkUrl == null) {
							Toast.makeText(activity, R.string.nf_fm_remind_download_fail, Toast.LENGTH_LONG).show();
							return;
						}
						AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
						dialog.setTitle(R.string.nf_fm_remind_cygl_title);
						dialog.setMessage(R.string.nf_fm_remind_cygl_null);
						dialog.setPositiveButton(R.string.nf_btn_sure, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int which) {
								download(activity, handler, apkUrl);
							}
						});
						dialog.setNegativeButton(R.string.nf_btn_cul, null);
						dialog.show();
					}
				});
			}
		}).start();
	}

	/** The download address of the newest version, or null when the service gives none. */
	static String latestUrl(String url) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("packagename", PACKAGE_NAME);
		params.put("version", "0");
		params.put("softtype", "1");
		try {
			String xml = UploadFile.connectByGetString(url, params);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Entity references are kept as reference nodes instead of being replaced by their
			// text.
			dbf.setExpandEntityReferences(false);
			NodeList programs = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getElementsByTagName("program");
			// A reply with no program element counts as no update.
			if (programs.getLength() == 0) {
				return null;
			}
			// Only the first program element is read. If its first appupdateurl child or that
			// child's data attribute is missing, a NullPointerException follows, and the catch
			// below turns it into null.
			String apkUrl = ((Element) programs.item(0)).getElementsByTagName("appupdateurl").item(0)
					.getAttributes().getNamedItem("data").getNodeValue();
			// A value that does not start with http, such as a relative path, is treated as no
			// download.
			return apkUrl.startsWith("http") ? apkUrl : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Downloads the apk behind CommActivity's progress, stops when it is cancelled, then opens the installer. */
	@SuppressWarnings("deprecation")
	static void download(final Activity activity, final Handler handler, final String apkUrl) {
		// Progress is shown before the thread starts, so it is already up while the connection
		// opens.
		handler.sendEmptyMessage(CommActivity.MSG_SHOW_PROGRESS);
		new Thread(new Runnable() {
			public void run() {
				String fileName = apkUrl.substring(apkUrl.lastIndexOf('/') + 1);
				final File file = activity.getFileStreamPath(fileName);
				boolean done = false;
				try {
					URLConnection conn = new URL(apkUrl).openConnection();
					conn.setConnectTimeout(60 * 1000);
					InputStream in = conn.getInputStream();
					// World-readable so that the package installer, a separate app, can read the
					// file through its file Uri.
					FileOutputStream out = activity.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
					byte[] buffer = new byte[4096];
					int len;
					// The cancel flag is checked before each read, so a cancel stops the copy
					// within one 4096-byte block and leaves done false.
					while (!CommActivity.isCancelDownload && (len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.close();
					in.close();
					done = !CommActivity.isCancelDownload;
				} catch (Exception e) {
					done = false;
				}
				final boolean ok = done;
				// The flag is read once here, so the choice made on the Handler's thread matches
				// what the loop saw.
				final boolean cancelled = CommActivity.isCancelDownload;
				if (!ok) {
					// A failed or cancelled download deletes the file, so no partial apk stays
					// behind.
					file.delete();
				}
				// Progress is dismissed in every outcome before the result is handled.
				handler.sendEmptyMessage(CommActivity.MSG_DISMISS_PROGRESS);
				handler.post(new Runnable() {
					public void run() {
						if (ok) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							activity.startActivity(intent);
						} else if (!cancelled) {
							Toast.makeText(activity, R.string.nf_fm_remind_download_fail, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}
}
