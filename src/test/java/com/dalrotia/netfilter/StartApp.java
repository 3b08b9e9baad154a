package com.dalrotia.netfilter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the app from its launcher activity through the licence to the
 * main screen, against the stand-in server named by -Dnetfilter.server (or one of its own), with
 * the services it starts; saves target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		MainActivity main = startToMain().get();
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			Class<?> cls = Class.forName(service.getComponent().getClassName());
			if (cls == MainService.class) {
				Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
			}
		}
		waitFor(() -> true);
		View decor = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Reached " + main.getClass().getSimpleName() + " showing "
				+ main.getLocalActivityManager().getCurrentActivity().getClass().getSimpleName()
				+ "; screenshot " + png.getAbsolutePath());
	}
}
