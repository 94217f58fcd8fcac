package com.ralnoro.web.services.maker;

import com.ralnoro.prompts.PromptDefinition;
import com.ralnoro.services.storedprocess.metadata.DataTable;
import com.ralnoro.services.storedprocess.metadata.OutputParameter;
import com.ralnoro.services.storedprocess.metadata.StoredProcess;
import com.ralnoro.services.storedprocess.metadata.StreamDefinition;
import com.ralnoro.web.services.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * What the services need to know about one stored process, read once from its definition: the
 * operation name, the input parameters with their internal types, the streams, tables and output
 * parameters, and which kinds of results it gives.
 */
public class SPMetadata {
	private static final Logger LOG = Logger.getLogger(SPMetadata.class);

	private final StoredProcess _storedProcess;
	private final String _operationName;
	private final List<ParameterMetadata> _inputParameters = new ArrayList<ParameterMetadata>();
	private final List<StreamMetadata> _inputStreams = new ArrayList<StreamMetadata>();
	private final List<StreamMetadata> _outputStreams = new ArrayList<StreamMetadata>();
	private final List<DataTable> _inputTables = new ArrayList<DataTable>();
	private final List<DataTable> _outputTables = new ArrayList<DataTable>();
	private final List<OutputParameter> _outputParameters = new ArrayList<OutputParameter>();
	private final boolean _xmlaKeywordPresent;

	public SPMetadata(StoredProcess storedProcess) {
		_storedProcess = storedProcess;
		// Derived once from the name the stored process has now. A later change to that name does
		// not change the operation name.
		_operationName = toOperationName(storedProcess.getName());

		// Each collection read from the stored process may be null. A null one leaves the matching
		// list empty instead of failing.
		if (storedProcess.getPrompts() != null) {
			for (PromptDefinition prompt : storedProcess.getPrompts()) {
				_inputParameters.add(new ParameterMetadata(prompt, internalTypeOf(prompt)));
			}
		}
		if (storedProcess.getStreams() != null) {
			for (StreamDefinition stream : storedProcess.getStreams()) {
				// Kind code 1 for an XML stream, 0 otherwise. A stream that is both input and
				// output is the same object in both lists.
				StreamMetadata streamMetadata = new StreamMetadata(stream.getName(), stream.isXml() ? 1 : 0, stream.getDescription());
				if (stream.isInput()) {
					_inputStreams.add(streamMetadata);
				}
				if (stream.isOutput()) {
					_outputStreams.add(streamMetadata);
				}
			}
		}
		if (storedProcess.getDataTables() != null) {
			for (DataTable table : storedProcess.getDataTables()) {
				// A table that is both input and output goes into both lists.
				if (table.isInput()) {
					_inputTables.add(table);
				}
				if (table.isOutput()) {
					_outputTables.add(table);
				}
			}
		}
		if (storedProcess.getOutputParameters() != null) {
			// Copied into this object's own list, so sorting it leaves the stored process's list
			// untouched.
			_outputParameters.addAll(storedProcess.getOutputParameters());
		}
		// Read once at construction, so a later change to the keywords is not seen. The keyword
		// must be held exactly as contains finds it.
		_xmlaKeywordPresent = storedProcess.getKeywords() != null
				&& storedProcess.getKeywords().contains(Constants.XMLA_KEYWORD);
	}

	public StoredProcess getStoredProcess() {
		return _storedProcess;
	}

	public String getName() {
		return _storedProcess.getName();
	}

	public String getPath() {
		return _storedProcess.getPath();
	}

	public String getDescription() {
		return _storedProcess.getDescription();
	}

	/**
	 * The key of the stored process in the metadata repository.
	 */
	public String getEntityKey() {
		return _storedProcess.getKey();
	}

	/**
	 * The stored process name made a valid XML name (NCName), used as the operation and request
	 * element name: each character other than a letter, digit, '_', '-' or '.' becomes '_', and a
	 * name that starts with a digit, '-' or '.' gets a leading '_'. For example "2. Sales Report"
	 * gives "_2._Sales_Report".
	 */
	public String getOperationName() {
		return _operationName;
	}

	public List<ParameterMetadata> getInputParameters() {
		return _inputParameters;
	}

	/**
	 * The input parameter of the given name, or null when there is none.
	 */
	public ParameterMetadata getParameter(String name) {
		// The first prompt with the name wins. A prompt with a null name is never matched, so a
		// null name gives null.
		for (ParameterMetadata parameter : _inputParameters) {
			if (parameter.getName() != null && parameter.getName().equals(name)) {
				return parameter;
			}
		}
		return null;
	}

	public List<StreamMetadata> getInputStreams() {
		return _inputStreams;
	}

	public List<StreamMetadata> getOutputStreams() {
		return _outputStreams;
	}

	public List<DataTable> getInputTables() {
		return _inputTables;
	}

	public List<DataTable> getOutputTables() {
		return _outputTables;
	}

	/**
	 * The declared output parameters. The list is this object's own and may be reordered.
	 */
	public List<OutputParameter> getOutputParameters() {
		return _outputParameters;
	}

	/**
	 * True when the stored process writes _WEBOUT.
	 */
	public boolean isStreamCapable() {
		return _storedProcess.isStreamCapable();
	}

	/**
	 * True when the stored process gives a result package.
	 */
	public boolean isPackageCapable() {
		return _storedProcess.isPackageCapable();
	}

	/**
	 * True when the keywords hold Constants.XMLA_KEYWORD.
	 */
	public boolean isXMLAKeywordPresent() {
		return _xmlaKeywordPresent;
	}

	/**
	 * True when the stored process gives any result: an output parameter, output stream or output
	 * table, _WEBOUT or a package. One without results runs one-way.
	 */
	public boolean hasResults() {
		return !_outputParameters.isEmpty() || !_outputStreams.isEmpty() || !_outputTables.isEmpty()
				|| isStreamCapable() || isPackageCapable();
	}

	private static String toOperationName(String name) {
		// A null or empty name gives "_", so every stored process gets an operation name. Two such
		// stored processes then share it.
		if (name == null || name.length() == 0) {
			return "_";
		}
		// The extra character makes room for a leading '_'.
		StringBuilder sb = new StringBuilder(name.length() + 1);
		char first = name.charAt(0);
		// These three characters may follow but not start an XML name. For example "-x" gives
		// "_-x" and "7up" gives "_7up".
		if (Character.isDigit(first) || first == '-' || first == '.') {
			sb.append('_');
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Works per char, so each half of a surrogate pair becomes '_'.
			sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
		}
		return sb.toString();
	}

	/**
	 * The internal type code of a prompt from its type, multiplicity and range; see
	 * {@link ParameterMetadata}. An unknown type is taken as a string.
	 */
	private static int internalTypeOf(PromptDefinition prompt) {
		// Locale.ROOT keeps the lowercasing independent of the default locale; under a Turkish
		// locale "STRING" would not lowercase to "string". A null type becomes "" and takes the
		// default branch.
		String type = (prompt.getType() == null ? "" : prompt.getType().toLowerCase(Locale.ROOT));
		boolean multiple = prompt.isMultiple();
		boolean range = prompt.isRange();
		switch (type) {
		case "string":
			// Range wins over multiple: a prompt that is both is a range.
			return range ? 11 : (multiple ? 1 : 0);
		case "integer":
			return range ? 8 : (multiple ? 3 : 2);
		case "numeric":
			return range ? 9 : (multiple ? 5 : 4);
		case "timestamp":
			return range ? 10 : (multiple ? 7 : 6);
		case "boolean":
			// From here on, the multiple and range flags are ignored.
			return 12;
		case "file":
			return 13;
		case "datasource":
			return 14;
		case "library":
			return 15;
		case "datasourcecolumn":
			return 16;
		case "olapmember":
			return 17;
		default:
			LOG.warn("Prompt " + prompt.getPromptName() + " has unknown type '" + prompt.getType() + "'; taken as a string.");
			return 0;
		}
	}
}
