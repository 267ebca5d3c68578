/*
 * Launches the app as a first run and saves a picture of each screen along the way. It renders
 * with native graphics on a fixed 360 by 640 dp xhdpi screen. One driver account is seeded on the
 * stub server before the launch. The run goes through the splash, the three guide pages, the
 * sign-in form filled with that account, and the two screens that follow. Each save idles the main
 * looper, then waits on the background work, then draws the window into a numbered PNG.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;
import testsupport.CoreServiceBound;
import testsupport.Screens;
import testsupport.Wait;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README), not a test: the server stand-in and the app, launched as the launcher does, on a
 * first run through the guide and the sign-in to the main screen; each screen that comes up is saved under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	private final File dir = new File("target/screens");
	/**
	 * Running count of saved pictures. For example, the first save writes "01-" followed by the
	 * activity's simple class name, then ".png".
	 */
	private int shot;

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.shared();
		server.signUp("13800000000", "123456", 1, "张师傅");
		System.out.println("服务器替身 " + server.root() + "，车主账号 13800000000，密码 123456");
		dir.mkdirs();
		CoreServiceBound.install();

		Activity screen = save(Screens.launch());
		// Gives the splash its three seconds before the next screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		screen = save(Screens.next(screen));
		ViewPager pager = (ViewPager) screen.findViewById(R.id.vp);
		// Pages 1 and 2 only, because page 0 was saved when the guide opened.
		for (int page = 1; page < 3; page++) {
			pager.setCurrentItem(page, false);
			save(screen);
		}
		// Takes the login button from the pager's last child view.
		pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.click_login_image).performClick();
		screen = save(Screens.next(screen));
		((EditText) screen.findViewById(R.id.input_username)).setText("13800000000");
		((EditText) screen.findViewById(R.id.input_password)).setText("123456");
		// Saves with the fields filled in before clicking login.
		save(screen).findViewById(R.id.login).performClick();
		screen = save(Screens.next(screen));
		save(Screens.next(screen));
		System.out.println("界面截图在 " + dir.getAbsolutePath());
	}

	/**
	 * Lets main-thread and background work settle for 300 ms each, then draws the decor view at
	 * its laid-out size into an ARGB_8888 bitmap, then writes it as a full-quality PNG. Returns
	 * the same activity, so calls can be chained.
	 */
	private Activity save(Activity activity) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Wait.idleFor(300);
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  " + file.getName());
		return activity;
	}
}
