package com.valtelin.jp.mouthband;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtelin.jp.mouthband.Activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches HomeActivity under Robolectric (the host here), prints the
 * texts the home screen shows and writes a PNG of that screen to target/home.png. Not part of the
 * test run (see the surefire excludes); it draws pixels, so it runs alone in NATIVE graphics mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land")
public class StartApp {

	@Test
	public void start() throws Exception {
		HomeActivity activity = HomeMenuUi.startHome();
		View root = activity.getWindow().getDecorView();
		// The rings are drawn on circle_wave's surface, which only a device's compositor gives a
		// TextureView; here it has none and would paint over the screen, so it is left out.
		activity.findViewById(R.id.circle_wave).setVisibility(View.INVISIBLE);
		// The closed side menu lies under main_content, so the screen shows main_content's texts.
		printTexts(activity.findViewById(R.id.main_content));
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/home.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
	}

	private static void printTexts(View v) {
		if (!v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("text: " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
