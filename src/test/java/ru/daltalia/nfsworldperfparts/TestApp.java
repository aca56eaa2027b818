package ru.daltalia.nfsworldperfparts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * Starts screens as Android does and lets the main looper and the app's own waits run.
 */
public final class TestApp {

	private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

	private TestApp() {
	}

	/**
	 * Runs the main looper, moving the app's clock on, until the condition holds (at most 30 s of
	 * real time, for the app's background threads).
	 */
	public static void idleUntil(BooleanSupplier condition) {
		final long deadline = System.currentTimeMillis() + 30000L;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not reached");
		}
	}

	/**
	 * Starts the launcher activity that the manifest names and waits until it has loaded.
	 */
	public static Main startMain() {
		final android.content.Context context = RuntimeEnvironment.getApplication();
		final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		final Main main = start(Main.class, intent);
		idleUntil(() -> main.findViewById(R.id.buttonControlMake).isShown());
		return main;
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		final ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		CONTROLLERS.put(controller.get(), controller);
		return controller.get();
	}

	/**
	 * Starts the activity that the last startActivity call of the given one asked for.
	 */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		final Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected start of " + type.getSimpleName() + " but got " + intent);
		}
		return start(type, intent);
	}

	/**
	 * Brings a started activity back to the front, as after the screen above it finished.
	 */
	public static void resume(Activity activity) {
		CONTROLLERS.get(activity).pause().resume();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The text of every shown text view below the given one, one per line.
	 */
	public static String shownText(View view) {
		final StringBuilder sb = new StringBuilder();
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); ++i) {
				sb.append(shownText(group.getChildAt(i)));
			}
		}
		return sb.toString();
	}

}
