// Stand-in for SDL's Java activity: SDL and the game's native code are not rebuilt.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity
{
	private static Activity context;

	protected String[] getLibraries()
	{
		// Lists no libraries, unlike SDL's, whose list includes main.
		return new String[0];
	}

	/// \return the running activity
	public static Activity getContext()
	{
		return context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		for (String library : getLibraries())
		{
			try
			{
				System.loadLibrary(library);
			}
			catch (UnsatisfiedLinkError e)
			{
				Log.w("SDL", "cannot load " + library, e);
			}
		}
	}
}
