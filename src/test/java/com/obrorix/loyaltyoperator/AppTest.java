package com.obrorix.loyaltyoperator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.obrorix.badger.targets.Target;
import com.obrorix.loyaltyoperator.core.LOController;
import com.obrorix.loyaltyoperator.handler.BLEHandler;
import com.obrorix.loyaltyoperator.service.BluetoothService;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Base of the job tests: the stub server on 127.0.0.1 with its seed, the app pointed at it by the
 * server setting, and the ways a user moves through the screens (log in on Connection, follow the
 * activity a screen starts).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final String LOGIN = "operator";
	protected static final String PASSWORD = "operator123";

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(Paths.get("stubs/server/seed.json"));
		ObrorixUtil.setPreferences(context(), "scheme", "http");
		ObrorixUtil.setPreferences(context(), "serverurl", "127.0.0.1:" + server.port());
	}

	@After
	public void stopServer() throws Exception {
		// The test's background tasks end against its own server, before the next test starts
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
		// Connection installs SetupCrash's handler, which ends the process: no later test may reach it
		Thread.setDefaultUncaughtExceptionHandler(null);
		// The next test is a new process: the app's controller and its box server, which keep the
		// first context they were given (its server setting), go with this one
		if (LOController.getInstance() != null) {
			LOController.getInstance().stopUdpServer();
			Field instance = LOController.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper and waits for background tasks until the condition holds (20 s at most). */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not reached in time");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the activity that the given one starts next, and starts it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		if (!expected.getName().equals(next[0].getComponent().getClassName())) {
			fail("started " + next[0].getComponent().getClassName() + " instead of " + expected.getName());
		}
		return start(expected, next[0]);
	}

	/**
	 * Starts an activity as the system does, which Robolectric leaves out: the screen opens in the
	 * orientation its manifest entry asks for, and when it asks for another one while it is
	 * created (setRequestedOrientation), the display turns and the screen is created again in that
	 * orientation, from its saved state.
	 */
	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		int orientation;
		try {
			orientation = context().getPackageManager()
					.getActivityInfo(new ComponentName(context(), type), 0).screenOrientation;
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		controller.get().setRequestedOrientation(orientation);
		controller.setup();
		int asked = controller.get().getRequestedOrientation();
		if (asked != orientation && !controller.get().isFinishing()) {
			Bundle state = new Bundle();
			controller.pause().stop().saveInstanceState(state).destroy();
			controller = Robolectric.buildActivity(type, intent);
			controller.get().setRequestedOrientation(asked);
			controller.setup(state);
		}
		T screen = controller.get();
		if (screen instanceof ShowMember) {
			// a member of a city group is shown once its association account is loaded (GetAssoMember)
			waitUntil(() -> screen.isFinishing() || ((TextView) screen.findViewById(R.id.labelGenderName)).length() > 0);
		}
		return screen;
	}

	/** Opens the login screen as the launcher does. */
	protected static Connection launch() {
		return start(Connection.class, new Intent(Intent.ACTION_MAIN));
	}

	/** Logs in on the login screen with login and password, and returns the screen it leads to. */
	protected static Connection typeLogin(String login, String password) {
		Connection connection = launch();
		((TextView) connection.findViewById(R.id.login)).setText(login);
		((TextView) connection.findViewById(R.id.password)).setText(password);
		connection.findViewById(R.id.connect).performClick();
		return connection;
	}

	/** Logs the seeded operator in and returns the home screen. */
	protected static <T extends Activity> T login(Class<T> home) {
		return follow(typeLogin(LOGIN, PASSWORD), home);
	}

	/** The text of the latest toast, also of one drawn from a layout (LoUtil's toasts); null without one. */
	protected static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast.getView() != null) {
			return texts(toast.getView()).trim();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** Every text shown under the view, one per line. */
	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			out.append(text.getText().length() == 0 && text.getHint() != null ? "[" + text.getHint() + "]" : text.getText())
					.append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The rows of the list as its adapter gives them (scrolled out of view too), their texts joined by "|". */
	protected static List<String> rows(AdapterView<?> list) {
		List<String> rows = new ArrayList<>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add(texts(adapter.getView(i, null, list)).trim().replace('\n', '|'));
		}
		return rows;
	}

	/** Shows the members list of the home screen's side menu and taps the member's row. */
	protected static ShowMember openMember(BadgerActivity home, String name) {
		shadowOf((ListView) find(home, R.id.listView1)).performItemClick(0);
		ListView[] list = new ListView[1];
		int[] row = new int[1];
		waitUntil(() -> {
			Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.frameLayout2);
			if (!(shown instanceof ListFragment)) {
				return false;
			}
			List<String> rows = rows(list[0] = ((ListFragment) shown).getListView());
			for (row[0] = 0; row[0] < rows.size(); row[0]++) {
				if (rows.get(row[0]).startsWith(name + "|")) {
					return true;
				}
			}
			return false;
		});
		shadowOf(list[0]).performItemClick(row[0]);
		return follow(home, ShowMember.class);
	}

	protected static <V extends View> V find(Activity activity, int id) {
		V view = activity.findViewById(id);
		assertNotNull("view " + id, view);
		return view;
	}

	/**
	 * A card laid on the BLE reader: once the system has bound the app's reader service, the
	 * reader's handler gives the card to the listener the screens registered with the application.
	 */
	protected static void bleCard(Target card) {
		ObrorixApplication app = (ObrorixApplication) context();
		if (app.getBluetoothService() == null) {
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
			BluetoothService service = Robolectric.setupService(BluetoothService.class);
			app.getServiceConnection().onServiceConnected(new ComponentName(app, BluetoothService.class), service.onBind(new Intent()));
		}
		new BLEHandler(app.getBluetoothService()).obtainMessage(0, card).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen's action-bar menu and taps the item, which must be shown and enabled. */
	protected static void menu(Activity screen, int item) {
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = ((Toolbar) find(screen, androidx.appcompat.R.id.action_bar)).getMenu();
		MenuItem found = menu.findItem(item);
		assertTrue("menu item " + item + " shown", found != null && found.isVisible() && found.isEnabled());
		menu.performIdentifierAction(item, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
