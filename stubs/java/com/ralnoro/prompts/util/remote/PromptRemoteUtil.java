/* Stand-in for the maker's platform library: builds prompt values from paths and names. */
package com.ralnoro.prompts.util.remote;

import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.PromptDefinition;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.storage.exception.ServerConnectionException;

import java.util.Locale;

/**
 * The values are the paths and names given; a missing or closed data provider is a
 * ServerConnectionException.
 */
public class PromptRemoteUtil
{
	public static String constructFileLocationValue(String path, PromptDefinition def, Locale locale)
	{
		return path;
	}

	public static String[] constructDataSources(String[] paths, DataProviderInterface dp, PromptDefinition def, Locale locale) throws ServerConnectionException
	{
		check(dp);
		return (paths == null) ? new String[0] : paths.clone();
	}

	public static String constructSASLibraryLocationValue(String path, DataProviderInterface dp, PromptDefinition def, Locale locale) throws ServerConnectionException
	{
		check(dp);
		return path;
	}

	/**
	 * One value per pair: path + "/" + item name.
	 */
	public static String[] constructDataSourceColumnValues(String[] paths, String[] itemNames, DataProviderInterface dp, PromptDefinition def, Locale locale) throws ServerConnectionException
	{
		check(dp);
		int n = (paths == null) ? 0 : paths.length;
		if (n != ((itemNames == null) ? 0 : itemNames.length)) {
			throw new IllegalArgumentException("Each data source path needs one item name.");
		}
		String[] values = new String[n];
		for (int i = 0; i < n; i++) {
			values[i] = paths[i] + "/" + itemNames[i];
		}
		return values;
	}

	public static String[] constructOLAPMemberNameValues(String[] uniqueNames, String[] labels, PromptDefinition def, Locale locale)
	{
		return (uniqueNames == null) ? new String[0] : uniqueNames.clone();
	}

	private static void check(DataProviderInterface dp) throws ServerConnectionException
	{
		if (dp == null) {
			throw new ServerConnectionException("No data provider.");
		}
		if (dp instanceof DataProvider && ((DataProvider) dp).isClosed()) {
			throw new ServerConnectionException("The data provider is closed.");
		}
	}
}
