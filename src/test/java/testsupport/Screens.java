package testsupport;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import com.handmark.pulltorefresh.library.internal.Utils;
import com.solrorix.tupinche.utils.CommonUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens screens as the system does: the manifest's launcher activity through the launcher's intent, then each screen
 * that a shown one starts. A screen that finishes in onCreate never shows, and is passed by.
 */
public final class Screens {
	private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
	private static final Set<Activity> passedBy = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

	private Screens() {
	}

	public static Activity launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		return shown(open(launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)));
	}

	/** The next screen that shows after this one started it. */
	public static Activity next(final Activity from) {
		Wait.until(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shown(open(shadowOf(from).getNextStartedActivity()));
	}

	private static Activity shown(Activity activity) {
		return passedBy.contains(activity) ? next(activity) : activity;
	}

	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Activity next = next(from);
		if (!type.isInstance(next))
			throw new AssertionError("expected " + type.getSimpleName() + ", got " + next.getClass().getSimpleName());
		return type.cast(next);
	}

	/**
	 * Ends every screen opened here, last first, as the system does when the app goes (MainActivity then drops the
	 * observers that its tabs left in the process-wide NotificationCenter).
	 */
	public static void closeAll() {
		for (int i = opened.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = opened.get(i);
			if (!controller.get().isDestroyed())
				controller.pause().stop().destroy();
		}
		opened.clear();
	}

	/** One tap, past the app's double-tap guards (CommonUtils' and PullToRefresh's Utils'): each is primed, then the clock moves on. */
	public static void tap(View view) {
		CommonUtils.isFastDoubleClick();
		Utils.isFastDoubleClick();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		view.performClick();
	}

	/** A fragment added to a plain activity's content, as a tab shows it. */
	public static FragmentActivity host(Fragment fragment) {
		FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		return host;
	}

	public static Activity open(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
			opened.add(controller);
			if (controller.get().isFinishing())
				passedBy.add(controller.get());
			else
				controller.start().postCreate(null).resume().visible();
			Wait.idleFor(50);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
