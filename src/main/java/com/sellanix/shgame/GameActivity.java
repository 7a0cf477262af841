package com.sellanix.shgame;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity
{
	private static final String TAG = "GameActivity";

	/**
	 * The libraries to load at startup, in order.
	 *
	 * Only the game's own libmain.so is loaded.
	 */
	@Override
	protected String[] getLibraries()
	{
		return new String[] { "main" };
	}

	private static final int PICK_FOLDER_REQUEST = 21320;

	// Request/result rendezvous.  Only one pick is expected to be in flight
	// at a time, so two static slots are enough.
	private static final Object pickLock = new Object();
	private static String pickResult;  // tree URI string, or null
	private static boolean pickDone;

	/// Asks the user to pick an arbitrary folder.  Blocks the calling
	/// thread until the picker returns, so it must not be called from the
	/// UI thread.
	///
	/// \return the tree URI as a string, or null if the user cancelled.
	public static String pickFolder() throws InterruptedException
	{
		Activity activity = getContext();
		synchronized (pickLock)
		{
			// Both slots are reset before the picker is posted. Otherwise a pickDone left true by
			// an earlier pick would make the wait below return at once with the old result.
			pickDone = false;
			pickResult = null;
		}

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				// Ask for read access that can be persisted.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				try
				{
					activity.startActivityForResult(intent, PICK_FOLDER_REQUEST);
				}
				catch (ActivityNotFoundException e)
				{
					// No system file picker available.
					Log.e(TAG, "no folder picker", e);
					// The picker never started, so the waiting thread has to be released here or
					// it would block forever.
					finishPick(null);
				}
			}
		});

		synchronized (pickLock)
		{
			// The loop guards against spurious wakeups. If finishPick runs before this thread
			// reaches wait(), pickDone is already true, so the signal is not lost.
			while (!pickDone)
				pickLock.wait();
			return pickResult;
		}
	}

	private static void finishPick(String uri)
	{
		synchronized (pickLock)
		{
			pickResult = uri;
			pickDone = true;
			pickLock.notifyAll();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other request code is passed on to SDLActivity. This is why PICK_FOLDER_REQUEST must
		// differ from other request codes this activity handles.
		if (requestCode != PICK_FOLDER_REQUEST)
		{
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		Uri treeUri = null;
		if (resultCode == Activity.RESULT_OK && data != null)
			treeUri = data.getData();

		// A cancelled picker, a missing intent and a result with no data URI all end the pick with
		// null.
		if (treeUri == null)
		{
			finishPick(null);
			return;
		}

		// Keep read access across restarts.  Not all providers grant
		// persistable permission, so a failure here is only logged.
		try
		{
			getContentResolver().takePersistableUriPermission(treeUri,
				Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		catch (SecurityException e)
		{
			Log.w(TAG, "no persistable permission for " + treeUri, e);
		}

		finishPick(treeUri.toString());
	}

	/// \return the document ID of the selected tree's root folder, or null
	/// if the URI is not a document tree
	public static String documentTreeRoot(String treeUri)
	{
		try
		{
			return DocumentsContract.getTreeDocumentId(Uri.parse(treeUri));
		}
		catch (IllegalArgumentException e)
		{
			Log.w(TAG, "not a document tree: " + treeUri, e);
			return null;
		}
	}

	/// Lists the direct children of \p documentId.
	///
	/// \return a flat array of four-value records: display name, document
	/// ID, kind ("d" directory, "f" file) and size in bytes, or null if
	/// the children cannot be listed.
	public static String[] listDocuments(String treeUri, String documentId)
	{
		Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
			Uri.parse(treeUri), documentId);
		String[] columns = { DocumentsContract.Document.COLUMN_DISPLAY_NAME,
			DocumentsContract.Document.COLUMN_DOCUMENT_ID,
			DocumentsContract.Document.COLUMN_MIME_TYPE,
			DocumentsContract.Document.COLUMN_SIZE };

		ContentResolver resolver = getContext().getContentResolver();
		// A null resource in try-with-resources is not closed, so a null cursor reaches the check
		// below without error.
		try (Cursor c = resolver.query(childrenUri, columns, null, null, null))
		{
			if (c == null)
				return null;

			ArrayList<String> result = new ArrayList<>();
			while (c.moveToNext())
			{
				// Indices follow the order of columns: 0 name, 1 ID, 2 MIME type, 3 size.
				boolean directory = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2));
				result.add(c.getString(0));
				result.add(c.getString(1));
				result.add(directory ? "d" : "f");
				// A missing size is reported as 0.
				result.add(c.isNull(3) ? "0" : Long.toString(c.getLong(3)));
			}
			// Each child adds four entries, so three children give an array of 12. No children
			// give an empty array, not null.
			return result.toArray(new String[0]);
		}
		catch (SecurityException | IllegalArgumentException e)
		{
			Log.w(TAG, "cannot list " + childrenUri, e);
			return null;
		}
	}

	/// Opens \p documentId for reading.
	///
	/// \return a detached file descriptor the caller has to close(), or -1
	/// on error
	public static int openDocument(String treeUri, String documentId)
	{
		Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(
			Uri.parse(treeUri), documentId);
		try
		{
			ParcelFileDescriptor pfd = getContext().getContentResolver()
				.openFileDescriptor(documentUri, "r");
			if (pfd == null)
				return -1;
			// Transfers ownership of the descriptor to native code.
			return pfd.detachFd();
		}
		catch (FileNotFoundException | SecurityException | IllegalArgumentException e)
		{
			Log.w(TAG, "cannot open " + documentUri, e);
			return -1;
		}
	}
}
