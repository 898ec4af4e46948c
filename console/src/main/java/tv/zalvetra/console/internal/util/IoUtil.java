package tv.zalvetra.console.internal.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IoUtil
{
	/**
	 * Read a stream to exhaustion in UTF-8 Charset, stripping
	 * newlines
	 */
	public static String readText(InputStream stream)
	{
		// Lines are concatenated without separators, e.g. "a\nb" becomes "ab".
		return readText(stream, false);
	}

	/**
	 * Read a stream to exhaustion in UTF-8 Charset.
	 * 
	 * @param preserveNewlines
	 *            If true, preserve newlines.
	 */
	public static String readText(InputStream stream, boolean preserveNewlines)
	{
		StringBuilder builder = new StringBuilder();
		try
		{
			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(stream, "UTF-8"), 4 * 1024);
			String line;
			while ((line = reader.readLine()) != null)
			{
				builder.append(line);
				// Every line gets '\n', including the last, so "\r\n" endings become '\n' and a
				// trailing newline is always added.
				if (preserveNewlines)
					builder.append('\n');
			}
		}
		catch (IOException e)
		{
			// On an I/O error, the text read so far is returned. The stream is not closed here;
			// the caller owns it.
			Log.e("IoUtil", "Caught exception: " + e.getClass().getSimpleName(), e);
		}
		return builder.toString();
	}

	public static void closeQuietly(Closeable c)
	{
		// A null argument is ignored, and close errors are only logged.
		if (c == null)
			return;
		try
		{
			c.close();
		}
		catch (IOException e)
		{
            Log.e("IoUtil", "Caught exception: " + e.getClass().getSimpleName(), e);
		}
	}
}
