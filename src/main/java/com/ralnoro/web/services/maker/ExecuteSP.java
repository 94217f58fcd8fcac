package com.ralnoro.web.services.maker;

import com.ralnoro.MissingValues;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.ExecutionInterface;
import com.ralnoro.services.storedprocess.StoredProcessServiceInterface;
import com.ralnoro.services.storedprocess.metadata.OutputParameter;
import com.ralnoro.web.services.ByteBackedDataTarget;
import com.ralnoro.web.services.Constants;
import com.ralnoro.web.services.DataTargetInterface;
import com.ralnoro.web.services.ExecutionBag;
import com.ralnoro.web.services.OutputStreamerInterface;
import com.ralnoro.web.services.SecurityContextHelper;
import com.ralnoro.web.services.Util;
import com.ralnoro.web.services.WSException;
import com.ralnoro.web.services.spring.endpoint.maker.RB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Runs a stored process on the stored process server: turns the typed input values into server
 * variables, hands over the input streams and tables, runs (or, for a stored process without any
 * result, starts) the execution, checks its SYSCC and collects the results.
 */
public class ExecuteSP implements ExecuteSPInterface {

	private static final Logger LOG = Logger.getLogger(ExecuteSP.class);

	private static final ResourceBundle rb = RB.getResources();

	/**
	 * Internal types whose values are lists: string, integer, numeric and timestamp lists, data
	 * sources, data source columns and OLAP members.
	 */
	private static final int[] LIST_TYPES = {1, 3, 5, 7, 14, 16, 17};

	/**
	 * Internal types whose values are ranges: integer, numeric, timestamp and string ranges.
	 */
	private static final int[] RANGE_TYPES = {8, 9, 10, 11};

	/**
	 * The SYSCC values accepted when the configuration names none.
	 */
	private static final String DEFAULT_ACCEPTED_SYSCC = "0";

	public ExecuteSP() {
		super();
	}

	/**
	 * Runs a stored process with parameters, streams and tables. The results carry the execution
	 * bag; the caller destroys it unless it is one-way. When the run fails the bag is destroyed
	 * here, because the caller never gets it.
	 */
	public ComplexStoredProcessResults execute(String name, String namespace, SPMetadata spMetadata,
			ComplexStoredProcessInput input, SecurityContextHelper securityContextHelper,
			Properties configProps) throws WSException {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Executing '" + name + "' in namespace '" + namespace + "'.");
		}

		ExecutionBag bag = new ExecutionBag();
		bag.setSessionContext(securityContextHelper.getLocalSessionContext());

		// This flag tells a thrown fault from a normal return. The bag is destroyed here only on
		// failure, because on success the caller owns it.
		boolean succeeded = false;
		try {
			ComplexStoredProcessResults results = run(spMetadata, input, bag, configProps);
			succeeded = true;
			return results;
		}
		finally {
			if (!succeeded && !bag.isOneWay()) {
				bag.destroyAll();
			}
		}
	}

	/**
	 * Runs a stored process with parameters only and returns its output parameters and its
	 * _WEBOUT as text. The execution is destroyed before returning, unless it runs one-way.
	 */
	public SimpleStoredProcessResults execute(String name, String namespace, SPMetadata spMetadata,
			SimpleStoredProcessInput input, SecurityContextHelper securityContextHelper,
			Properties configProps) throws WSException {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Executing '" + name + "' in namespace '" + namespace + "' (simple form).");
		}

		// The simple form has no streams or tables, so they are empty. A null input or parameter
		// map becomes an empty map.
		ComplexStoredProcessInput complexInput = new ComplexStoredProcessInput();
		Map<String, ParameterValue> parameters = (input != null) ? input.getInputParameters() : null;
		if (parameters == null) {
			parameters = new HashMap<String, ParameterValue>();
		}
		complexInput.setInputParameters(parameters);
		complexInput.setDataSources(new HashMap<String, OutputStreamerInterface>());
		complexInput.setInputDataTables(new ArrayList<SourceTable>());
		complexInput.setOutputDataTables(new ArrayList<TargetTable>());

		ExecutionBag bag = new ExecutionBag();
		bag.setSessionContext(securityContextHelper.getLocalSessionContext());

		try {
			ComplexStoredProcessResults complexResults = run(spMetadata, complexInput, bag, configProps);

			SimpleStoredProcessResults results = new SimpleStoredProcessResults();
			// Copied so the simple results do not share the map with the complex results.
			results.setOutputParameters(new LinkedHashMap<String, String>(complexResults.getOutputParameters()));

			if (complexResults.getWebout() != null) {
				InputStream is = complexResults.getWebout().getInputStream();
				try {
					// _WEBOUT is decoded as UTF-8 whatever its content type.
					results.setWebout(readText(is));
				}
				catch (IOException e) {
					// The finally block still destroys the execution when this read fails.
					throw serverException("ExecuteSP.results.ex.fmt.txt", spMetadata.getPath(), e);
				}
			}
			return results;
		}
		finally {
			// One-way executions go on after this call returns, so they are left alone.
			if (!bag.isOneWay()) {
				bag.destroyAll();
			}
		}
	}

	/**
	 * Runs the stored process in the session held by the bag, adds the execution to the bag and
	 * returns the results, which carry the bag. The bag is not destroyed here, even on failure: it
	 * belongs to the caller.
	 *
	 * @param spMetadata  the stored process to run
	 * @param input  the parameters, input streams and tables; the output tables receive the
	 *        client tables' XML
	 * @param bag  the execution bag holding the session context
	 * @param configProps  the configuration (AcceptSysccList); may be null
	 * @return the results of the stored process
	 * @throws WSException  a client fault 2000 when there is no stored process, a server fault 3000
	 *         when the server fails or the SYSCC is not accepted
	 */
	public ComplexStoredProcessResults run(SPMetadata spMetadata, ComplexStoredProcessInput input,
			ExecutionBag bag, Properties configProps) throws WSException {

		if (spMetadata == null) {
			WSException e = new WSException(rb.getString("ExecuteSP.stp.not.found.ex.txt"));
			e.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
			e.setClientFault(true);
			throw e;
		}

		String spPath = spMetadata.getPath();

		if (LOG.isDebugEnabled()) {
			LOG.debug("Running stored process '" + spPath + "'.");
		}

		ExecutionInterface execution = null;
		try {
			SessionContextInterface sessionContext = bag.getSessionContext();
			// The bag must already hold the session context; both execute() forms set it before
			// calling run().
			StoredProcessServiceInterface storedProcessService =
				sessionContext.getUserContext().getStoredProcessService();
			// When this fails no execution exists yet, so the bag has nothing to destroy.
			execution = storedProcessService.newExecution(spMetadata.getStoredProcess());
		}
		catch (RemoteException e) {
			throw serverException("ExecuteSP.server.ex.fmt.txt", spPath, e);
		}
		catch (ServiceException e) {
			throw serverException("ExecuteSP.server.ex.fmt.txt", spPath, e);
		}
		// Added before any parameter is set, so if a later step fails the execution is still in
		// the bag for its owner to destroy.
		bag.addExecution(execution);

		// parameters
		Map<String, ParameterValue> parameters = (input != null) ? input.getInputParameters() : null;
		if (parameters != null) {
			for (Map.Entry<String, ParameterValue> entry : parameters.entrySet()) {
				// setParameter() skips null names and null values.
				setParameter(execution, spMetadata, entry.getKey(), entry.getValue());
			}
		}

		// The hidden _encoding prompt tells the stored process how its string prompts are
		// encoded; it is set only when the stored process declares it and the client left it out.
		if (spMetadata.getParameter(Constants.HIDDEN_PROMPT_NAME_ENCODING) != null
				&& (parameters == null || !parameters.containsKey(Constants.HIDDEN_PROMPT_NAME_ENCODING))) {
			execution.setParameter(Constants.HIDDEN_PROMPT_NAME_ENCODING, Constants.HIDDEN_PROMPT_VALUE_ENCODING);
		}

		// input streams
		Map<String, OutputStreamerInterface> dataSources = (input != null) ? input.getDataSources() : null;
		if (dataSources != null) {
			for (Map.Entry<String, OutputStreamerInterface> entry : dataSources.entrySet()) {
				OutputStreamerInterface streamer = entry.getValue();
				// Each input stream is fully buffered in memory first. A null streamer sends zero
				// bytes with no content type.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				String contentType = null;
				if (streamer != null) {
					streamer.stream(bos);
					contentType = streamer.getContentType();
				}
				if (LOG.isDebugEnabled()) {
					LOG.debug("Input stream '" + entry.getKey() + "': " + bos.size() + " bytes, content type " + contentType + ".");
				}
				execution.setInputStream(entry.getKey(), contentType, bos.toByteArray());
			}
		}

		// input tables
		Collection<SourceTable> inputTables = (input != null) ? input.getInputDataTables() : null;
		if (inputTables != null) {
			for (SourceTable table : inputTables) {
				// A client table sends its XML with the request. A server table is passed by name,
				// as libname.membername, in a parameter named after the table.
				if (table.isClientTable()) {
					// The Value element holds the table document as its first child element.
					if (table.getValue() != null && table.getValue().getFirstElement() != null) {
						execution.setInputTable(table.getTablename(), table.getValue().getFirstElement().toString());
					}
					else if (LOG.isDebugEnabled()) {
						LOG.debug("Client input table '" + table.getTablename() + "' has no data.");
					}
				}
				else {
					execution.setParameter(table.getTablename(), serverTableName(table.getLibname(), table.getMembername()));
				}
			}
		}

		// output tables
		Collection<TargetTable> outputTables = (input != null) ? input.getOutputDataTables() : null;
		if (outputTables != null) {
			for (TargetTable table : outputTables) {
				if (table.isClientTable()) {
					// Registered before the run so the server returns the table; its XML is
					// collected after the run.
					execution.addOutputTable(table.getTablename());
				}
				else {
					execution.setParameter(table.getTablename(), serverTableName(table.getLibname(), table.getMembername()));
				}
			}
		}

		ComplexStoredProcessResults results = new ComplexStoredProcessResults();
		// A LinkedHashMap keeps output parameters in metadata order.
		results.setOutputParameters(new LinkedHashMap<String, String>());
		results.setDataTargets(new HashMap<String, DataTargetInterface>());
		results.setExecutionBag(bag);

		// A stored process without any result runs one-way: started and left to finish on its own.
		if (!spMetadata.hasResults()) {
			try {
				execution.start();
			}
			catch (ServiceException e) {
				throw serverException("ExecuteSP.server.ex.fmt.txt", spPath, e);
			}
			// Marked only after start() has succeeded, so a failed start leaves the bag for the
			// caller to destroy.
			bag.setOneWay(true);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Stored process '" + spPath + "' started one-way.");
			}
			// One-way results stay empty: SYSCC is not checked and nothing is read back.
			return results;
		}

		try {
			execution.run();
		}
		catch (ServiceException e) {
			throw serverException("ExecuteSP.server.ex.fmt.txt", spPath, e);
		}

		// Checked before any result is read, so a rejected run gives a fault and no partial
		// results.
		checkSyscc(spPath, execution, configProps);

		// output parameters
		for (OutputParameter parameter : spMetadata.getOutputParameters()) {
			String value = execution.getVariable(parameter.getName());
			// A missing value becomes an empty string, so every declared output parameter appears
			// in the results.
			results.getOutputParameters().put(parameter.getName(), (value != null) ? value : "");
		}

		try {
			// output streams that have data
			for (StreamMetadata stream : spMetadata.getOutputStreams()) {
				byte[] data = execution.getOutputStream(stream.getName());
				// Output streams with no bytes are left out of the data targets.
				if (data != null && data.length > 0) {
					ByteBackedDataTarget target = new ByteBackedDataTarget(stream.getName());
					target.consume(new ByteArrayInputStream(data));
					target.setContentType(execution.getOutputStreamContentType(stream.getName()));
					results.getDataTargets().put(stream.getName(), target);
				}
			}

			// _WEBOUT
			if (spMetadata.isStreamCapable()) {
				byte[] webout = execution.getWebout();
				// Only a null _WEBOUT is skipped; an empty one is still returned.
				if (webout != null) {
					ByteBackedDataTarget target = new ByteBackedDataTarget(Constants.WEBOUT_STREAM_NAME);
					target.consume(new ByteArrayInputStream(webout));
					target.setContentType(execution.getWeboutContentType());
					results.setWebout(target);
				}
			}
		}
		catch (IOException e) {
			throw serverException("ExecuteSP.results.ex.fmt.txt", spPath, e);
		}

		// result package
		if (spMetadata.isPackageCapable()) {
			results.setResultPackage(execution.getResultPackage());
		}

		// client output tables
		if (outputTables != null) {
			for (TargetTable table : outputTables) {
				if (table.isClientTable()) {
					String xml = execution.getOutputTable(table.getTablename());
					if (xml == null) {
						// No data came back: an empty table keeps the response well formed.
						xml = "<TABLE/>";
					}
					try {
						// The XML goes, as UTF-8, to the table's own stream and not into the
						// results.
						table.getOutputStream().write(xml.getBytes(Constants.DEFAULT_UTF8_CHAR_ENCODING));
					}
					catch (IOException e) {
						throw serverException("ExecuteSP.results.ex.fmt.txt", spPath, e);
					}
				}
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Stored process '" + spPath + "' ran: " + results.getOutputParameters().size()
					+ " output parameter(s), " + results.getDataTargets().size() + " output stream(s).");
		}

		return results;
	}

	/**
	 * Sets the server variables for one input parameter, by the prompt's internal type: a missing
	 * value as its symbol, a list as NAME (first value), NAME_COUNT and NAME1..n, a range as
	 * NAME_MIN and NAME_MAX, anything else as text.
	 */
	private void setParameter(ExecutionInterface execution, SPMetadata spMetadata, String name, ParameterValue parameterValue) {
		// A null name or null value sets nothing, not even a missing-value symbol.
		if (name == null || parameterValue == null) {
			return;
		}

		ParameterMetadata metadata = spMetadata.getParameter(name);
		// Metadata from the stored process comes first, then the value's own. With neither, the
		// type is -1 and only the value's shape decides.
		if (metadata == null) {
			metadata = parameterValue.getParameterMetadata();
		}
		int type = (metadata != null) ? metadata.getInternalType() : -1;

		MissingValues missingValue = parameterValue.getMissingValue();
		// For any type, list and range prompts included, a missing value is sent as its symbol in
		// place of the value.
		if (missingValue != null) {
			execution.setParameter(name, missingValue.getSymbol());
			return;
		}

		Object value = parameterValue.getValue();
		if (value == null) {
			// A null value with no missing value leaves the variable unset.
			return;
		}

		List<Object> values = asList(value);

		// A range needs exactly two values. Any other count of an array or collection falls to the
		// list branch, and a single value of a range type goes out as plain text.
		if (contains(RANGE_TYPES, type) && values != null && values.size() == 2) {
			execution.setParameter(name + "_MIN", format(values.get(0)));
			execution.setParameter(name + "_MAX", format(values.get(1)));
		}
		else if (contains(LIST_TYPES, type) || values != null) {
			if (values == null) {
				// A single value of a list type is sent as a one-element list.
				values = Collections.singletonList(value);
			}
			execution.setParameter(name + "_COUNT", String.valueOf(values.size()));
			// An empty list sets only NAME_COUNT=0 and leaves NAME unset.
			if (values.size() > 0) {
				execution.setParameter(name, format(values.get(0)));
			}
			for (int i = 0; i < values.size(); i++) {
				execution.setParameter(name + (i + 1), format(values.get(i)));
			}
		}
		else {
			execution.setParameter(name, format(value));
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Parameter '" + name + "' (type " + type + ") set.");
		}
	}

	/**
	 * Checks the SYSCC of a finished execution against the AcceptSysccList setting.
	 */
	private void checkSyscc(String spPath, ExecutionInterface execution, Properties configProps) throws WSException {
		String syscc = execution.getVariable(Constants.SYSCC);
		// A missing SYSCC takes the default accepted value, so it passes unless the configured
		// list leaves that value out.
		if (syscc == null) {
			syscc = DEFAULT_ACCEPTED_SYSCC;
		}
		syscc = syscc.trim();

		String list = (configProps != null)
			? configProps.getProperty(Constants.PROPERTY_NAME_ACCEPTABLE_SYSCC, DEFAULT_ACCEPTED_SYSCC)
			: DEFAULT_ACCEPTED_SYSCC;
		Set<String> accepted = new HashSet<String>();
		// Items are comma separated and trimmed, so "0, 4" accepts 0 and 4. They compare as text,
		// so "00" does not match "0".
		for (String item : list.split(",")) {
			if (item.trim().length() > 0) {
				accepted.add(item.trim());
			}
		}
		// A list with no items, such as " , ", falls back to the default instead of rejecting
		// every run.
		if (accepted.isEmpty()) {
			accepted.add(DEFAULT_ACCEPTED_SYSCC);
		}

		if (!accepted.contains(syscc)) {
			// SYSMSG is read only for the fault message; a missing one becomes empty.
			String sysmsg = execution.getVariable(Constants.SYSMSG);
			if (sysmsg == null) {
				sysmsg = "";
			}
			WSException e = new WSException(MessageFormat.format(rb.getString("ExecuteSP.syscc.ex.fmt.txt"),
					spPath, syscc, sysmsg));
			e.setErrorCode(Constants.FAULT_ERROR_CODE_SERVER_EXECUTION);
			e.setClientFault(false);
			throw e;
		}
	}

	/**
	 * Makes a server execution fault (3000) from a server, remote or I/O failure; the message key
	 * takes the stored process path and the cause's message.
	 */
	private static WSException serverException(String key, String spPath, Exception cause) {
		WSException e = new WSException(MessageFormat.format(rb.getString(key),
				spPath, cause.getMessage()), cause);
		e.setErrorCode(Constants.FAULT_ERROR_CODE_SERVER_EXECUTION);
		e.setClientFault(false);
		return e;
	}

	/**
	 * A server table as libname.membername (only the member name when there is no library).
	 */
	private static String serverTableName(String libname, String membername) {
		String member = (membername != null) ? membername : "";
		// A null or empty library gives the member name alone. For example, (null, SALES) gives
		// "SALES" and (WORK, SALES) gives "WORK.SALES".
		if (libname == null || libname.length() == 0) {
			return member;
		}
		return libname + "." + member;
	}

	/**
	 * The values of an array or a collection; null for anything else.
	 */
	private static List<Object> asList(Object value) {
		List<Object> values = null;
		// The values are copied, so later changes to the caller's array or collection do not reach
		// the execution.
		if (value instanceof Object[]) {
			values = new ArrayList<Object>();
			Collections.addAll(values, (Object[]) value);
		}
		else if (value instanceof Collection<?>) {
			values = new ArrayList<Object>((Collection<?>) value);
		}
		return values;
	}

	/**
	 * A value as server text: dates in the first timestamp pattern, anything else by toString.
	 */
	private static String format(Object value) {
		// A null list element is sent as an empty string.
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			// Dates are sent in UTC with the first timestamp pattern.
			return Util.formatTimestamp((Date) value);
		}
		return value.toString();
	}

	private static boolean contains(int[] types, int type) {
		for (int t : types) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads a stream as UTF-8 text.
	 */
	private static String readText(InputStream is) throws IOException, UnsupportedEncodingException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		// Reads to the end of the stream and does not close it.
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		return new String(bos.toByteArray(), Constants.DEFAULT_UTF8_CHAR_ENCODING);
	}
}
