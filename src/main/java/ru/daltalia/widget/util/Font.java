package ru.daltalia.widget.util;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the application assets and keeps each one, so a font file is read only
 * once per process.
 */
public final class Font
{
	private static final String LOG_TAG = Font.class.getSimpleName();
	
	// загруженные шрифты по пути в assets
	private static final Map<String, Typeface> sTypefaces = new HashMap<String, Typeface>();
	
	private Font()
	{
	}
	
	/**
	 * Возвращает шрифт из assets.
	 * @param res ресурсы приложения (для доступа к assets)
	 * @param name путь к файлу шрифта относительно корня assets, например "AgencyFB_B.ttf"
	 * @return шрифт; Typeface.DEFAULT, если файл не удалось загрузить
	 */
	public static Typeface getTypeface(Resources res, String name)
	{
		synchronized (sTypefaces)
		{
			Typeface typeface = sTypefaces.get(name);
			
			if (typeface == null)
			{
				try
				{
					typeface = Typeface.createFromAsset(res.getAssets(), name);
					sTypefaces.put(name, typeface);
				}
				catch (RuntimeException e)
				{
					// A missing or broken file is not cached, and the default font is used.
					Log.e(LOG_TAG, "Error loading font from Assets >> assets/" + name + " >> " + e.toString());
					typeface = Typeface.DEFAULT;
				}
			}
			
			return typeface;
		}
	}
}
