/* Stand-in for the maker's platform library: a stored process definition from the repository. */
package com.ralnoro.services.storedprocess.metadata;

import com.ralnoro.prompts.PromptDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * The lists are copied on each call, so callers may change what they get.
 */
public class StoredProcess
{
	private final String _name;
	private final String _path;
	private final String _key;
	private final String _description;
	private final List<String> _keywords;
	private final boolean _streamCapable;
	private final boolean _packageCapable;
	private final List<PromptDefinition> _prompts;
	private final List<StreamDefinition> _streams;
	private final List<DataTable> _dataTables;
	private final List<OutputParameter> _outputParameters;

	public StoredProcess(String name, String path, String key, String description, List<String> keywords,
			boolean streamCapable, boolean packageCapable, List<PromptDefinition> prompts,
			List<StreamDefinition> streams, List<DataTable> dataTables, List<OutputParameter> outputParameters)
	{
		_name = name;
		_path = path;
		_key = key;
		_description = description;
		_keywords = new ArrayList<String>(keywords);
		_streamCapable = streamCapable;
		_packageCapable = packageCapable;
		_prompts = new ArrayList<PromptDefinition>(prompts);
		_streams = new ArrayList<StreamDefinition>(streams);
		_dataTables = new ArrayList<DataTable>(dataTables);
		_outputParameters = new ArrayList<OutputParameter>(outputParameters);
	}

	public String getName()
	{
		return _name;
	}

	public String getPath()
	{
		return _path;
	}

	public String getKey()
	{
		return _key;
	}

	public String getDescription()
	{
		return _description;
	}

	public List<String> getKeywords()
	{
		return new ArrayList<String>(_keywords);
	}

	public boolean isStreamCapable()
	{
		return _streamCapable;
	}

	public boolean isPackageCapable()
	{
		return _packageCapable;
	}

	public List<PromptDefinition> getPrompts()
	{
		return new ArrayList<PromptDefinition>(_prompts);
	}

	public List<StreamDefinition> getStreams()
	{
		return new ArrayList<StreamDefinition>(_streams);
	}

	public List<DataTable> getDataTables()
	{
		return new ArrayList<DataTable>(_dataTables);
	}

	public List<OutputParameter> getOutputParameters()
	{
		return new ArrayList<OutputParameter>(_outputParameters);
	}
}
