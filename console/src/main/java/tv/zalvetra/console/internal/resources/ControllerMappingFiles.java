package tv.zalvetra.console.internal.resources;

import java.io.InputStream;

import tv.zalvetra.console.R;

/**
 * The controller mapping files shipped with the library, one JSON object per controller id, and
 * the drawables of the button images.
 */
public class ControllerMappingFiles
{
	/**
	 * The mapping of the given controller, or null when none is shipped.
	 */
	public static InputStream openMappingStream(int controllerId)
	{
		return ControllerMappingFiles.class.getResourceAsStream("controllers/" + controllerId + ".json");
	}

	/**
	 * The drawable id of the button image of that name (R.drawable.<name>), or 0 when there is none.
	 */
	public static int getButtonCode(String imageName)
	{
		try
		{
			return R.drawable.class.getField(imageName).getInt(null);
		}
		catch (NoSuchFieldException e)
		{
			return 0;
		}
		catch (IllegalAccessException e)
		{
			return 0;
		}
	}
}
