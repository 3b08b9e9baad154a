/*
 * Exercises HttpConnect's resumable upload and download, its async variants and its async GET and
 * POST string calls, all against server.backups. Sync calls return 0 on success and -1 on failure.
 * Async calls deliver a Message to the given handler: arg1 holds the result code and obj holds the
 * reply text. Each test starts with an empty backup map, repeatable random content and external
 * storage set to mounted.
 */
package com.dalrotia.mp.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalrotia.netfilter.AppTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.StandInServer;

/** HttpConnect's async and resumable transfers against the stand-in server. */
public class HttpConnectTest extends AppTestBase {

	private final HttpConnect hc = new HttpConnect();
	private String upload;
	private String download;
	private byte[] content;

	@Before
	public void aFileOfSeveralChunks() throws Exception {
		upload = "http://" + serverHost() + "/management/backup.do?method=upload";
		download = "http://" + serverHost() + "/management/backup.do?method=download";
		server.backups.clear();
		// Two chunks plus 12345 bytes, so a transfer spans three chunks and the last one is
		// partial. Seed 7 gives the same bytes on every run.
		content = new byte[StandInServer.CHUNK * 2 + 12345];
		new Random(7).nextBytes(content);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private File local(String name, byte[] data) throws Exception {
		File f = new File(app.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	private Map<String, String> params(String name) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("fileName", name);
		return p;
	}

	private Message await(final Message[] box) {
		waitFor(() -> box[0] != null);
		return box[0];
	}

	private Handler into(final Message[] box) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copies the message, because the original is recycled once handleMessage returns.
				box[0] = Message.obtain(msg);
			}
		};
	}

	@Test
	public void uploadResumesWhereTheServerStopped() throws Exception {
		File file = local("photos.bin", content);
		// The server already holds CHUNK+2 bytes, so the upload must send only the rest and still
		// leave the exact full content.
		server.backups.put("photos.bin", java.util.Arrays.copyOf(content, StandInServer.CHUNK + 2));
		assertEquals(0, hc.breakPointUpload(upload, params("photos.bin"), "photos.bin", file, false));
		assertArrayEquals(content, server.backups.get("photos.bin"));

		server.backups.clear();
		Message[] box = new Message[1];
		// After the server map is cleared, the async upload sends the whole file, and its result
		// arrives in arg1.
		hc.asynBreakPointUpload(upload, params("photos.bin"), "photos.bin", file, true, into(box));
		assertEquals(0, await(box).arg1);
		assertArrayEquals(content, server.backups.get("photos.bin"));
	}

	@Test
	public void downloadResumesFromTheLocalLength() throws Exception {
		server.backups.put("music.bin", content);
		// The local file holds the first 5000 bytes. The download starts from that length and
		// leaves the full content on disk.
		File file = local("music.bin", java.util.Arrays.copyOf(content, 5000));
		assertEquals(0, hc.breakPointDownload(download, params("music.bin"), "music.bin", file, false));
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));

		Message[] box = new Message[1];
		hc.asynBreakPointDownload(download, params("music.bin"), "music.bin", file, true, into(box));
		assertEquals(0, await(box).arg1);
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void asyncGetAndPostDeliverTheAnswer() throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("method", "checkUsername");
		p.put("username", "nobody");
		Message[] box = new Message[1];
		hc.asynConnectByGetString("http://" + serverHost() + "/management/mobileUserInfo.do", p, into(box));
		// Checking an unknown username answers "2002". A POST with isLength=true for a file the
		// server lacks answers "0".
		assertEquals("2002", await(box).obj);

		Map<String, String> q = params("notes.txt");
		q.put("isLength", "true");
		Message[] posted = new Message[1];
		hc.asynConnectByPostString(upload, q, null, into(posted));
		assertEquals("0", await(posted).obj);
	}

	@Test
	public void failedTransfersSayMinusOne() throws Exception {
		File file = local("missing.bin", new byte[0]);
		// A file missing on the server makes the download return -1.
		assertEquals(-1, hc.breakPointDownload(download, params("missing.bin"), "missing.bin", file, true));
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/management/backup.do?method=upload";
		socket.close();
		Message[] box = new Message[1];
		// Against a closed port, the async GET reports -1 in arg1, and the upload returns -1 and
		// stores nothing.
		hc.asynConnectByGetString(closed, params("x"), into(box));
		assertEquals(-1, await(box).arg1);
		assertEquals(-1, hc.breakPointUpload(closed, params("photos.bin"), "photos.bin", local("photos.bin", content), true));
		assertEquals(null, server.backups.get("photos.bin"));
	}
}
