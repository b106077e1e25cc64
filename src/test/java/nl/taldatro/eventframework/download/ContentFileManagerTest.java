/*
 * Runs ContentFileManager against a MockWebServer whose dispatcher answers from the served map;
 * the content list JSON is rebuilt from list on every serve call. checkForUpdates compares that
 * list with the stored versions and reports new, old or no files, and downloadFiles writes files
 * under the internal root, reporting each finished file, the failures and the end of a round.
 * Listener turns each callback into a string in events, and await drives the main looper until the
 * expected strings appear and then returns and clears them, so each step's callbacks are checked
 * on their own.
 */
package nl.taldatro.eventframework.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import nl.taldatro.eventframework.download.filemanager.ExternalStorageRootFileManager;
import nl.taldatro.eventframework.download.filemanager.InternalStorageRootFileManager;
import nl.taldatro.eventframework.download.listener.DownloadListener;
import nl.taldatro.eventframework.download.listener.UpdateListener;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Call;
import retrofit2.Response;

/**
 * ContentFileManager as a caller wires it, against a local HTTP server that serves the content
 * list and the files.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentFileManagerTest {

	private final MockWebServer server = new MockWebServer();

	/** What the server serves: path to body; the list is served at /list. */
	private final Map<String, String> served = new HashMap<>();

	/** The content list's entries by name. */
	private final Map<String, String> list = new LinkedHashMap<>();

	/** What the listener heard; downloads report finished files from a background thread. */
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());

	private final ContentFileManager manager = ContentFileManager.newInstance();

	private final Listener listener = new Listener();

	private Context context;

	private File root;

	@Before
	public void start() throws Exception {
		// Any path not in served gets a 404, which is how a listed file without a body fails to
		// download.
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String body = served.get(request.getPath());
				return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
			}
		});
		server.start();
		context = RuntimeEnvironment.getApplication();
		manager.init(context);
		manager.setRootFileManager(new InternalStorageRootFileManager());
		manager.setDownloadContentUrl(server.url("/list").toString());
		manager.setUpdateListener(listener);
		manager.setDownloadListener(listener);
		// The root is read from the manager after it is set, so the test looks where the manager
		// writes.
		root = manager.getRootFileManager().getFileRoot(context);
		serve("a.txt", 1, "/files/a", "alpha");
		serve("dir/b.txt", 1, "/files/b", "beta");
	}

	@After
	public void stop() throws Exception {
		server.shutdown();
	}

	private void serve(String name, int version, String path, String body) {
		// Each entry is hand-built JSON with a name, a version and a full location URL on this
		// server; a null body lists the file without serving it.
		list.put(name, "{\"name\":\"" + name + "\",\"version\":" + version + ",\"location\":\"" + server.url(path) + "\"}");
		if (body != null) {
			served.put(path, body);
		}
		// Rebuilt after every change; the LinkedHashMap keeps first-insertion order, even when a
		// name is served again.
		served.put("/list", "[" + String.join(",", list.values()) + "]");
	}

	private class Listener implements UpdateListener, DownloadListener {
		List<ContentFile> updates;

		@Override public void onResponseError(Call<List<ContentFile>> call, Response<List<ContentFile>> response) { events.add("responseError " + response.code()); }
		@Override public void onError(Call<List<ContentFile>> call, Throwable t) { events.add("error"); }
		@Override public void onNewUpdates(List<ContentFile> files) { updates = files; events.add("new " + names(files)); }
		@Override public void onNoUpdates() { events.add("none"); }
		/**
		 * Sorted through a TreeSet so the string does not depend on the manager's order, e.g. "old
		 * [dir/b.txt]".
		 */
		@Override public void onOldFiles(List<String> list) { events.add("old " + new TreeSet<>(list)); }
		@Override public void onAllDownloadsFinished() { events.add("all"); }
		@Override public void onDownloadFinished(ContentFile contentFile) { events.add("finished " + contentFile.getName()); }
		@Override public void onDownloadFailed(List<ContentFile> failedFiles) { events.add("failed " + names(failedFiles)); }
		@Override public void onError(Throwable error) { }
	}

	private static TreeSet<String> names(List<ContentFile> files) {
		TreeSet<String> names = new TreeSet<>();
		for (ContentFile file : files) {
			names.add(file.getName());
		}
		return names;
	}

	/** Runs the main looper until the listener has heard what is expected, and returns it. */
	private List<String> await(String... expected) throws InterruptedException {
		// Waits up to 10 seconds. The short sleep and the final idle then pick up callbacks that
		// come right after the expected ones, so extra events show up in the returned list.
		long deadline = System.currentTimeMillis() + 10000;
		while (!events.containsAll(Arrays.asList(expected)) && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> heard = new ArrayList<>(events);
		events.clear();
		return heard;
	}

	private List<ContentFile> check(String expected) throws InterruptedException {
		manager.checkForUpdates();
		// Exactly one callback is expected, e.g. "new [a.txt, dir/b.txt]"; listener.updates holds
		// the list from the latest onNewUpdates.
		assertEquals(Collections.singletonList(expected), await(expected));
		return listener.updates;
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(root, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void checkThenDownloadWritesNewFilesAndStoresTheirVersions() throws Exception {
		downloadAll();
		assertEquals("alpha", read("a.txt"));
		assertEquals("beta", read("dir/b.txt"));
		// Downloading stored the versions, so the same list now yields "none".
		check("none");
	}

	@Test
	public void checkFindsHigherVersionsAndNamesGoneFromTheServer() throws Exception {
		downloadAll();
		// The list now holds only a.txt at version 2: dir/b.txt is reported old before a.txt is
		// reported new, and its stored version is already gone, while a.txt keeps version 1 until
		// it is downloaded.
		list.clear();
		serve("a.txt", 2, "/files/a2", "alpha 2");
		manager.checkForUpdates();
		assertEquals(Arrays.asList("old [dir/b.txt]", "new [a.txt]"), await("new [a.txt]"));
		assertFalse(manager.retrieveContentFileVersions().containsKey("dir/b.txt"));
		assertEquals(Integer.valueOf(1), manager.retrieveContentFileVersions().get("a.txt"));
	}

	@Test
	public void listErrorsReachTheirCallbacks() throws Exception {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return new MockResponse().setResponseCode(500);
			}
		});
		// A 500 reaches onResponseError with its code; after shutdown the failed connection
		// reaches onError(call, t).
		check("responseError 500");
		server.shutdown();
		check("error");
	}

	@Test
	public void failedFilesAreReportedAtTheEndOfEachRound() throws Exception {
		// Listed with no body, so its download gets a 404.
		serve("gone.txt", 1, "/files/gone", null);
		List<ContentFile> updates = check("new [a.txt, dir/b.txt, gone.txt]");
		// Two rounds over the same list show that a failure does not block a later round, and that
		// a round with failures ends with "failed" and no "all".
		for (int round = 0; round < 2; round++) {
			manager.downloadFiles(updates);
			assertEquals(new TreeSet<>(Arrays.asList("finished a.txt", "finished dir/b.txt", "failed [gone.txt]")),
					new TreeSet<>(await("failed [gone.txt]")));
		}
		assertEquals("alpha", read("a.txt"));
		// A failed file gets no stored version.
		assertFalse(manager.retrieveContentFileVersions().containsKey("gone.txt"));

		// A folder that cannot be made, as a file has its name, fails its file.
		serve("a.txt/sub/c.txt", 1, "/files/c", "gamma");
		// Only files without stored versions come back, the new one and gone.txt; the round ends
		// with both failed and no finished events.
		manager.downloadFiles(check("new [a.txt/sub/c.txt, gone.txt]"));
		assertEquals(Collections.singletonList("failed [a.txt/sub/c.txt, gone.txt]"), await("failed [a.txt/sub/c.txt, gone.txt]"));

		// A file that fails last, on the network, still ends the round.
		server.shutdown();
		// The first entry is a.txt; with the server down it fails on the network and the round
		// still reports it.
		manager.downloadFiles(updates.subList(0, 1));
		assertEquals(Collections.singletonList("failed [a.txt]"), await("failed [a.txt]"));
	}

	@Test
	public void nothingIsWrittenOrDeletedOutsideTheRoot() throws Exception {
		// The name climbs out of the root, and its download is expected to fail without writing
		// anything next to the root.
		serve("../outside.txt", 1, "/files/outside", "evil");
		List<ContentFile> updates = check("new [../outside.txt, a.txt, dir/b.txt]");
		manager.downloadFiles(updates);
		await("failed [../outside.txt]");
		File outside = new File(root.getParentFile(), "outside.txt");
		assertFalse(outside.exists());

		assertTrue(outside.createNewFile());
		// A path outside the root is refused with false and the file stays in place.
		assertFalse(manager.deleteFile("../outside.txt"));
		assertTrue(outside.exists());
		assertTrue(manager.deleteFile("a.txt"));
		assertFalse(new File(root, "a.txt").exists());
		// Returns false if any path fails, yet the paths inside the root are still deleted.
		assertFalse(manager.deleteFiles(Arrays.asList("dir/b.txt", "../outside.txt")));
		assertFalse(new File(root, "dir/b.txt").exists());
		assertTrue(outside.exists());
	}

	@Test
	public void clearingDownloadsOrVersionsListsEveryFileAnew() throws Exception {
		downloadAll();
		// clearAllDownloads removes the files; clearSerializedData below drops the stored
		// versions, so retrieveContentFileVersions returns null and every file is new again.
		manager.clearAllDownloads();
		assertFalse(new File(root, "a.txt").exists());
		downloadAll();
		manager.clearSerializedData();
		assertNull(manager.retrieveContentFileVersions());
		check("new [a.txt, dir/b.txt]");
	}

	@Test
	public void rootsAreContentFoldersOfTheAppsFilesDirectories() {
		File internal = new InternalStorageRootFileManager().getFileRoot(context);
		// Each root is a ".content" folder, under the files dir and under the external files dir,
		// and getFileRoot leaves it created.
		assertEquals(new File(context.getFilesDir(), ".content"), internal);
		File external = new ExternalStorageRootFileManager().getFileRoot(context);
		assertEquals(new File(context.getExternalFilesDir(null), ".content"), external);
		assertTrue(internal.isDirectory() && external.isDirectory());
	}

	/**
	 * Downloads run in the background, so finished events may come in any order and are compared
	 * as sets.
	 */
	private List<ContentFile> downloadAll() throws Exception {
		List<ContentFile> updates = check("new [a.txt, dir/b.txt]");
		manager.downloadFiles(updates);
		assertEquals(new TreeSet<>(Arrays.asList("finished a.txt", "finished dir/b.txt", "all")),
				new TreeSet<>(await("finished a.txt", "finished dir/b.txt", "all")));
		return updates;
	}
}
