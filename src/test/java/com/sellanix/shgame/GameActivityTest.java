/*
 * Drives GameActivity under Robolectric, checking its launch and the static document helpers that
 * the native game calls. Each test launches the activity afresh. fromGame then runs a helper on a
 * worker thread while the main looper is pumped, so any folder picker the helper starts can be
 * answered with a chosen result. Tests that read documents first call serve, which registers
 * Provider under AUTHORITY and writes a.txt into a temporary folder; Provider uses raw file paths
 * as document IDs. DetachedFd replaces detachFd so that opened descriptors can be handed back as
 * plain ints.
 */
package com.sellanix.shgame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameActivityTest.DetachedFd.class)
public class GameActivityTest
{
	/**
	 * Both the tree URIs and the Provider registration use this authority, so content resolver
	 * calls reach Provider.
	 */
	private static final String AUTHORITY = "com.sellanix.shgame.test";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Intent launch;
	private GameActivity activity;
	/**
	 * Holds the last intent the picker was started with, recorded by fromGame so tests can check
	 * its action and flags.
	 */
	private Intent picker;

	@Before
	public void launch()
	{
		launch = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage("com.sellanix.shgame");
		activity = Robolectric.buildActivity(GameActivity.class, launch)
			.create().start().resume().get();
	}

	/// Runs \p call on a thread of its own, as the native game does, while the main thread idles
	/// and answers a picker that shows with \p resultCode and \p data.
	private <T> T fromGame(Callable<T> call, int resultCode, Intent data) throws Exception
	{
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		// Pumps the main looper for up to 500 rounds of about 10 ms, roughly five seconds in all.
		// A helper that starts a picker can only finish after the main thread runs and delivers
		// the result.
		for (int i = 0; i < 500 && !task.isDone(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			if (started != null)
			{
				picker = started.intent;
				// Answers every started activity with the same result, so each picker shown during
				// one call gets resultCode and data.
				shadowOf(activity).receiveResult(picker, resultCode, data);
			}
			Thread.sleep(10);
		}
		// If the helper has still not finished a second after the loop, this throws
		// TimeoutException, so a hang fails the test instead of blocking it.
		return task.get(1, TimeUnit.SECONDS);
	}

	private <T> T fromGame(Callable<T> call) throws Exception
	{
		// The default answer is a cancel with no data, for helpers that should not open a picker
		// or should see it declined.
		return fromGame(call, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void start()
	{
		assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
		// GameActivity's override replaces SDLActivity's list, so onCreate tries to load only
		// main.
		assertArrayEquals(new String[] { "main" }, activity.getLibraries());
		assertSame(activity, SDLActivity.getContext());
	}

	@Test
	public void pickFolder() throws Exception
	{
		Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
		assertEquals(tree.toString(), fromGame(GameActivity::pickFolder, Activity.RESULT_OK,
			new Intent().setData(tree)));
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		// Both flags are needed for the persisted-permission check that follows to find the picked
		// tree.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
			picker.getFlags());
		assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());

		// Another request code is not the picker's; a cancel then gives null, not the last pick.
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x")));
		assertNull(fromGame(GameActivity::pickFolder));
		assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());

		// With checkActivities on, starting the picker intent fails because nothing in the test
		// resolves it. pickFolder then returns null even though an OK result is on offer.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(fromGame(GameActivity::pickFolder, Activity.RESULT_OK, new Intent().setData(tree)));
	}

	@Test
	public void documentTreeRoot() throws Exception
	{
		Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
		assertEquals("root", fromGame(() -> GameActivity.documentTreeRoot(tree.toString())));
		// A document URI rather than a tree URI gives null.
		assertNull(fromGame(() -> GameActivity.documentTreeRoot("content://x/document/root")));
	}

	/// Serves the temporary folder, with a file a.txt, as a tree from the test's provider.
	private String serve() throws Exception
	{
		Robolectric.setupContentProvider(Provider.class, AUTHORITY);
		Files.write(folder.newFile("a.txt").toPath(), "hi".getBytes());
		return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getRoot().getPath()).toString();
	}

	@Test
	public void listDocuments() throws Exception
	{
		String tree = serve();
		String root = folder.getRoot().getPath();
		String dir = folder.newFolder("d").getPath();
		// Each child comes as four strings: display name, document ID, f or d, then size. a.txt
		// holds two bytes, so its size is 2; a folder's null size column becomes 0.
		assertEquals(Arrays.asList("a.txt", root + "/a.txt", "f", "2", "d", dir, "d", "0"),
			Arrays.asList(fromGame(() -> GameActivity.listDocuments(tree, root))));
		assertEquals(0, fromGame(() -> GameActivity.listDocuments(tree, dir)).length);
		// An authority with no registered provider gives null rather than an empty array.
		assertNull(fromGame(() -> GameActivity.listDocuments("content://x/tree/root", "root")));
	}

	@Test
	public void openDocument() throws Exception
	{
		String tree = serve();
		String root = folder.getRoot().getPath();
		// The returned int is a raw descriptor in this process, so its contents can be read back
		// through /proc/self/fd.
		int fd = fromGame(() -> GameActivity.openDocument(tree, root + "/a.txt"));
		assertEquals("hi", new String(Files.readAllBytes(Paths.get("/proc/self/fd/" + fd))));
		// A missing file gives -1.
		assertEquals(-1, (int) fromGame(() -> GameActivity.openDocument(tree, root + "/missing")));
	}

	/// Plays the host's documents provider over the folders and files it is given as IDs.
	public static class Provider extends ContentProvider
	{
		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order)
		{
			MatrixCursor cursor = new MatrixCursor(columns);
			// In a tree document URI, segment 3 is the document ID, which here is a file path.
			// listFiles returns null for a path that is not a folder, and the sort below would
			// then throw.
			File[] children = new File(uri.getPathSegments().get(3)).listFiles();
			// Sorting by path fixes the row order that listDocuments is asserted against.
			Arrays.sort(children);
			for (File child : children)
			{
				boolean directory = child.isDirectory();
				cursor.newRow().add(Document.COLUMN_DISPLAY_NAME, child.getName())
					.add(Document.COLUMN_DOCUMENT_ID, child.getPath())
					.add(Document.COLUMN_MIME_TYPE, directory ? Document.MIME_TYPE_DIR : "text/plain")
					.add(Document.COLUMN_SIZE, directory ? null : child.length());
			}
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			// Ignores the requested mode and always opens read-only; a missing file throws
			// FileNotFoundException.
			return ParcelFileDescriptor.open(new File(uri.getPathSegments().get(3)),
				ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	/// Plays the platform's detachFd, which Robolectric 4.18.1 on SDK 35 can't run.
	@Implements(ParcelFileDescriptor.class)
	public static class DetachedFd extends ShadowParcelFileDescriptor
	{
		@Implementation
		protected int detachFd()
		{
			// Returns the descriptor without detaching it, so the shadow still holds the same fd.
			return getFd();
		}
	}
}
