/*
 * Runs four Robolectric tests against the stub server, one each for translation caching in
 * ResourceUtils, posting of crash traces by ExceptionHandler, SpeedApi's reads and a copy of the
 * database out and back through DataBaseAdapter. Each test seeds TalberiaStub or SpeedApiStub,
 * calls the app's static helpers and then checks the stub's call counters or received logs. Those
 * counters are compared as deltas from the values read when the test starts, so calls made before
 * it do not matter. Background work is awaited with TestApp.idleUntil.
 */
package ru.daltalia.nfsworldperfparts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import ru.daltalia.nfsworldperfparts.database.DataBaseAdapter;
import ru.daltalia.nfsworldperfparts.util.SpeedApi;
import ru.daltalia.stub.SpeedApiStub;
import ru.daltalia.stub.StubServer;
import ru.daltalia.stub.TalberiaStub;
import talberia.Localize.ResourceUtils;
import talberia.Logging.DefaultExceptionHandler;
import talberia.Logging.ExceptionHandler;
import talberia.Variables;

/**
 * The calls no screen makes: translations, crash reports, the game server's API and the database
 * backup, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	private Application mApp;

	@Before
	public void setUp() {
		// The result is dropped; the call is made only so that the stub server is in place before
		// any request.
		StubServer.get();
		mApp = RuntimeEnvironment.getApplication();
	}

	@Test
	public void translationIsCachedAndRefreshedAtMostOnceIn48Hours() throws Exception {
		// Baselines for the two counters asserted below.
		final int dates = TalberiaStub.calls("GetTranslationDateLastUpdate");
		final int fetches = TalberiaStub.calls("GetTranslations");
		TalberiaStub.putTranslations("en", 1000L, Collections.singletonMap("app_name", "First"));
		// The first read still returns the bundled string, because the fetch runs in the
		// background; the next line waits for the cached "First".
		assertEquals("Perf Parts Guide", ResourceUtils.getString(mApp, "", R.string.app_name));
		TestApp.idleUntil(() -> "First".equals(ResourceUtils.getString(mApp, "", R.string.app_name)));

		// A newer set (update date 2000 after 1000) is published, but the cache is younger than 48
		// hours, so reads keep returning "First".
		TalberiaStub.putTranslations("en", 2000L, Collections.singletonMap("app_name", "Second"));
		assertEquals("First", ResourceUtils.getString(mApp, "", R.string.app_name));
		// This gives the background date query time to finish before it is counted: by now exactly
		// one such query has been made.
		Thread.sleep(300);
		assertEquals(dates + 1, TalberiaStub.calls("GetTranslationDateLastUpdate"));

		// the cache was filled 48 hours ago
		mApp.getSharedPreferences("talberia.res", Context.MODE_PRIVATE).edit()
				.putLong("talberia.cacheAge", System.currentTimeMillis() - 48 * 3600 * 1000L).commit();
		// Backdating cacheAge by 48 hours makes the next read refresh.
		TestApp.idleUntil(() -> "Second".equals(ResourceUtils.getString(mApp, "", R.string.app_name)));
		// There are two fetches: the first fill and this refresh.
		assertEquals(fetches + 2, TalberiaStub.calls("GetTranslations"));
	}

	@Test
	public void uncaughtTraceIsPostedAtNextRegistrationThenDeleted() throws Exception {
		// the app's start registered the handler
		assertEquals(mApp.getFilesDir().getAbsolutePath(), Variables.FILES_PATH);
		// The handler is called directly with a no-op default handler, so no real crash follows;
		// it must leave exactly one .stacktrace file.
		new DefaultExceptionHandler((t, e) -> { }).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		final File[] traces = mApp.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
		assertEquals(1, traces.length);

		// the next start is a new process: the handler's file list is searched afresh
		final Field list = ExceptionHandler.class.getDeclaredField("stackTraceFileList");
		// Nulling the static list makes register scan the files directory again instead of reusing
		// the list kept from the app's start.
		list.setAccessible(true);
		list.set(null, null);
		final int logs = TalberiaStub.logs().size();
		assertTrue(ExceptionHandler.register(mApp, "client", NFSWorldPerfParts.APP_KEY));
		// Waits for both the new log and the deleted file, since posting and deleting happen in
		// the background.
		TestApp.idleUntil(() -> TalberiaStub.logs().size() > logs && !traces[0].exists());
		// Index logs is the first entry received after the baseline.
		final JSONObject log = new JSONObject(TalberiaStub.logs().get(logs));
		assertEquals("boom", log.getString("logMessage"));
		assertEquals(NFSWorldPerfParts.APP_KEY, log.getString("appKey"));
		assertTrue(log.getString("logStackTrace").contains("IllegalStateException"));
	}

	@Test
	public void speedApiReadsServersShardsAndDrivers() {
		SpeedApiStub.putServer("APEX", "UP");
		SpeedApiStub.putServer("CHICANE", "DOWN");
		SpeedApiStub.putDriver("Racer", 1357000000000L);

		assertEquals(SpeedApi.Server.Status.DOWN,
				SpeedApi.Server.getStatus(SpeedApi.WorldLocale.EN, SpeedApi.Shard.WorldShard.CHICANE));
		// The statuses come back in the order the servers were put: APEX UP, then CHICANE DOWN.
		assertEquals(Arrays.asList(SpeedApi.Server.Status.UP, SpeedApi.Server.Status.DOWN),
				SpeedApi.Server.getStatus(SpeedApi.WorldLocale.EN));
		assertEquals(SpeedApi.Shard.WorldShard.getAll(), SpeedApi.Shard.getAll());
		assertEquals(new Date(1357000000000L), SpeedApi.Driver.getLastlogin("Racer"));
		// An unknown driver gives null, not an exception.
		assertNull(SpeedApi.Driver.getLastlogin("Nobody"));
	}

	@Test
	public void backupIsCopiedOutAndBack() throws Exception {
		final String backup = new File(mApp.getFilesDir(), "backup.db").getPath();
		// Closing and reopening starts from a fresh connection before the snapshot.
		DataBaseAdapter.close();
		DataBaseAdapter.open();
		DataBaseAdapter.copyTo(backup);
		DataBaseAdapter.write();
		assertEquals(1, DataBaseAdapter.SetupTable.delete(2));
		assertNull(DataBaseAdapter.SetupTable.get(2));

		// The file is copied back in, and the reopen makes the next read see the restored row 2.
		DataBaseAdapter.copyFrom(backup);
		DataBaseAdapter.close();
		DataBaseAdapter.open();
		assertNotNull(DataBaseAdapter.SetupTable.get(2));
		DataBaseAdapter.close();
	}

}
