package testsupport;

import android.app.Application;
import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.solrorix.tupinche.login.CoreService;

import static org.robolectric.Shadows.shadowOf;

/** Makes bindService hand a created CoreService to MainActivity, as the system does (Robolectric binds none). */
public final class CoreServiceBound {
	private CoreServiceBound() {
	}

	public static CoreService install() {
		Application app = RuntimeEnvironment.getApplication();
		CoreService service = Robolectric.buildService(CoreService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class),
				service.onBind(null));
		return service;
	}
}
