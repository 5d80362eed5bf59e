package com.garranex.expensemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.garranex.expensemanager.data.DBAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Starts the app the way a user does and follows the screens it opens. */
final class TestSupport {

	private TestSupport() {}

	/** Launches SplashScreen, lets its 2 seconds pass and opens the main screen it starts. */
	static ApplicationActivity startApp() {
		return startAppController().get();
	}

	static ActivityController<ApplicationActivity> startAppController() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ActivityController<ApplicationActivity> app = Robolectric.buildActivity(ApplicationActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup();
		idle();
		return app;
	}

	/** The main screen comes back to the front after another screen closed. */
	static void resume(ActivityController<? extends Activity> controller) {
		controller.pause().resume();
		idle();
	}

	/** Builds, starts and resumes the activity that from started last. */
	static Activity follow(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity next = Robolectric.buildActivity(c, intent).setup().get();
			idle();
			return next;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The tab fragment at position, as the pager adapter tags it. */
	static Fragment tab(ApplicationActivity app, int position) {
		app.getSupportActionBar().setSelectedNavigationItem(position);
		idle();
		return app.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/** Selects item id of a fragment's options menu, as the action bar does. */
	static void selectMenuItem(Fragment fragment, int id) {
		Menu menu = new MenuBuilder(fragment.getActivity());
		((SherlockFragment) fragment).onPrepareOptionsMenu(menu);
		((SherlockFragment) fragment).onOptionsItemSelected(menu.findItem(id));
	}

	/** Selects item id of an activity's options menu, as the action bar does. */
	static void selectMenuItem(SherlockActivity activity, int id) {
		Menu menu = new MenuBuilder(activity);
		activity.onPrepareOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(id));
		idle();
	}

	/** Long-presses row position of list, which opens the OPTIONS bar. */
	static void longPress(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getAdapter().getItemId(position));
		idle();
	}

	/** Clicks row position of list, as a tap does. */
	static void click(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Stores a USD expense row as AddActivity does. */
	static void addExpense(int accountId, String date, double amount, int paymentId, int categoryId,
			String description) {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open4write();
		db.insert(0, accountId, date, 30, amount, 1, amount, paymentId, categoryId, description);
		db.close();
	}
}
