package com.ralnoro.web.services.xmla;

import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.web.services.Constants;
import com.ralnoro.web.services.ExecutionBag;
import com.ralnoro.web.services.OutputStreamerInterface;
import com.ralnoro.web.services.WSException;
import com.ralnoro.web.services.maker.ComplexStoredProcessInput;
import com.ralnoro.web.services.maker.ComplexStoredProcessResults;
import com.ralnoro.web.services.maker.ExecuteSP;
import com.ralnoro.web.services.maker.Helper;
import com.ralnoro.web.services.maker.ParameterValue;
import com.ralnoro.web.services.maker.SPMetadata;
import com.ralnoro.web.services.maker.SourceTable;
import com.ralnoro.web.services.maker.TargetTable;
import com.ralnoro.web.services.spring.endpoint.xmla.RB;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Runs the stored process named by an XML for Analysis Execute command, with the command's
 * parameters as text, the same way the dynamic services run it, and returns its XML _WEBOUT.
 */
public class Execute {

	private static final Logger LOG = Logger.getLogger(Execute.class);

	private static final ResourceBundle rb = RB.getResources();

	private CommandBag _commandBag;
	private PropertiesBag _propertiesBag;
	private Properties _configProps;

	/**
	 * @param commandBag  the command: stored process path and parameters
	 * @param propertiesBag  the request's properties
	 * @param configProps  the XMLA configuration (AcceptSysccList)
	 * @param informationService  the information service; the stored process is looked up through
	 *        the bag's session instead
	 */
	public Execute(CommandBag commandBag, PropertiesBag propertiesBag, Properties configProps,
			InformationServiceInterface informationService) {
		// A null command becomes an empty one, so execute() can read it without a null check.
		_commandBag = (commandBag != null) ? commandBag : new CommandBag();
		_propertiesBag = propertiesBag;
		_configProps = configProps;
	}

	/**
	 * Runs the command's stored process in the bag's session. The execution is added to the bag;
	 * the caller destroys the bag. Faults are WSExceptions (the declared type); the XMLA endpoint
	 * keeps their error code and client flag.
	 *
	 * @param bag  the execution bag holding the session context
	 * @return the _WEBOUT bytes; null when the stored process writes none
	 * @throws WSException  a client fault 2000 when the command names no known stored process,
	 *         a server fault 3000 when the run fails
	 */
	public InputStream execute(ExecutionBag bag) throws WSException {
		String path = _commandBag.getStoredProcessPath();
		// A missing or empty path is a client fault with the client data error code, like an
		// unknown path below.
		if (path == null || path.length() == 0) {
			WSException e = new WSException(rb.getString("Execute.missing.storedprocess.ex.txt"));
			e.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
			e.setClientFault(true);
			throw e;
		}

		// Looked up through the bag's session context; null means nothing was found at that path.
		SPMetadata spMetadata = Helper.getMetadataForStp(bag.getSessionContext(), path);
		if (spMetadata == null) {
			WSException e = new WSException(MessageFormat.format(rb.getString("Execute.storedprocess.not.found.ex.fmt.txt"), path));
			e.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
			e.setClientFault(true);
			throw e;
		}

		// The guard keeps the message from being built when debug is off.
		if (LOG.isDebugEnabled()) {
			LOG.debug("Executing '" + path + "' with " + _commandBag.getParameters().size() + " parameter(s)"
					+ (_propertiesBag != null ? ", content " + _propertiesBag.getContentType() : "") + ".");
		}

		// A LinkedHashMap keeps the parameters in the order the command's map gives them. Each
		// value is the command's text, with the stored process's metadata for that name attached.
		Map<String, ParameterValue> parameters = new LinkedHashMap<String, ParameterValue>();
		for (Map.Entry<String, String> entry : _commandBag.getParameters().entrySet()) {
			ParameterValue value = new ParameterValue();
			value.setParameterMetadata(spMetadata.getParameter(entry.getKey()));
			value.setValue(entry.getValue());
			parameters.put(entry.getKey(), value);
		}

		ComplexStoredProcessInput input = new ComplexStoredProcessInput();
		input.setInputParameters(parameters);
		// An Execute command carries no streams or tables, so empty collections stand for none.
		input.setDataSources(new HashMap<String, OutputStreamerInterface>());
		input.setInputDataTables(new ArrayList<SourceTable>());
		input.setOutputDataTables(new ArrayList<TargetTable>());

		// The configuration goes to the run, which carries AcceptSysccList.
		ComplexStoredProcessResults results = new ExecuteSP().run(spMetadata, input, bag, _configProps);

		// When there is no _WEBOUT the result is null, not an empty stream.
		if (results.getWebout() == null) {
			return null;
		}
		return results.getWebout().getInputStream();
	}
}
