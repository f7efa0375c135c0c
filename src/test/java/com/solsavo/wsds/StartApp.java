/*
 * Runs the app from a main method. It starts the servers, passes the user name and password to the
 * test through system properties, runs Run with JUnit, and exits with 0 on success or 1 after
 * printing each failure's trace. Run logs in, then screenshots and lists the texts of the login
 * screen and of the screen that follows.
 */
package com.solsavo.wsds;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solsavo.wsds.activities.ScreenLogin;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its host runs it: the stand-in servers, then the manifest's launcher
 * activity under Robolectric, logged in with a seed user (arguments: user name and password).
 * Writes a screenshot of each screen it reaches under target/start/ and prints its visible texts.
 */
public class StartApp {
	public static void main(String[] args) {
		stubserver.StubServers.start();
		// Without arguments the admin seed login is used; system properties reach the test
		// instance that JUnit creates.
		System.setProperty("start.user", args.length > 0 ? args[0] : "admin");
		System.setProperty("start.password", args.length > 1 ? args[1] : "admin123");
		Result result = new JUnitCore().run(Run.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Native graphics mode makes draw() produce real pixels, so the screenshots show the screens.
	 */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run extends AppTestBase {
		@Test
		public void start() throws Exception {
			ScreenLogin login = Robolectric.buildActivity(ScreenLogin.class).setup().get();
			((EditText) login.findViewById(R.id.login_username)).setText(System.getProperty("start.user"));
			((EditText) login.findViewById(R.id.login_password)).setText(System.getProperty("start.password"));
			show(login, "login");
			login.findViewById(R.id.login_button).performClick();
			show(openNext(), "menu");
		}

		private static void show(Activity screen, String name) throws Exception {
			View root = screen.getWindow().getDecorView();
			// A fixed 480 by 800 size, matching the bitmap below, is measured and laid out before
			// drawing.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target/start/" + name + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality value 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== " + screen.getClass().getSimpleName() + " (" + file + ")");
			printTexts(root);
		}

		private static void printTexts(View view) {
			// Invisible and gone views are skipped together with everything inside them.
			if (view.getVisibility() != View.VISIBLE)
				return;
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				TextView text = (TextView) view;
				// What the screen shows: a password field shows dots.
				System.out.println("  " + (text.getTransformationMethod() == null ? text.getText() : text.getTransformationMethod().getTransformation(text.getText(), text)));
			}
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
