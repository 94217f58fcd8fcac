/* Stand-in for the maker's platform library: a stored process run that echoes its input. */
package com.ralnoro.services.storedprocess;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.publish.BinaryFileEntry;
import com.ralnoro.services.publish.ResultPackage;
import com.ralnoro.services.publish.ResultPackageInterface;
import com.ralnoro.services.publish.TextFileEntry;
import com.ralnoro.services.storedprocess.metadata.StoredProcess;
import com.ralnoro.services.storedprocess.metadata.StreamDefinition;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Echoes: every parameter becomes a server variable (SYSCC and SYSMSG are "0" and "" unless a
 * parameter sets them); each declared output stream is the input stream of its name; _WEBOUT
 * (stream capable only) is an XML document of the variables; each client output table asked for
 * is the input table of its name, else an empty TABLE; a package capable stored process gives a
 * package with variables.txt and one binary entry per input stream.
 */
public class Execution implements ExecutionInterface
{
	private static final Logger LOG = Logger.getLogger(Execution.class);

	private final StoredProcess _storedProcess;
	private final Map<String, String> _parameters = new TreeMap<String, String>();
	private final Map<String, byte[]> _inputStreams = new LinkedHashMap<String, byte[]>();
	private final Map<String, String> _inputStreamTypes = new HashMap<String, String>();
	private final Map<String, String> _inputTables = new HashMap<String, String>();
	private final Set<String> _outputTableNames = new LinkedHashSet<String>();

	private Map<String, String> _variables = new TreeMap<String, String>();
	private final Map<String, byte[]> _outputStreams = new HashMap<String, byte[]>();
	private final Map<String, String> _outputStreamTypes = new HashMap<String, String>();
	private final Map<String, String> _outputTables = new HashMap<String, String>();
	private byte[] _webout;
	private ResultPackage _resultPackage;
	private boolean _destroyed;

	public Execution(StoredProcess storedProcess)
	{
		_storedProcess = storedProcess;
	}

	public synchronized void setParameter(String name, String value)
	{
		if (value == null) {
			_parameters.remove(name);
		}
		else {
			_parameters.put(name, value);
		}
	}

	public synchronized void setInputStream(String name, String contentType, byte[] data)
	{
		_inputStreams.put(name, (data == null) ? new byte[0] : data.clone());
		_inputStreamTypes.put(name, contentType);
	}

	public synchronized void setInputTable(String name, String xml)
	{
		_inputTables.put(name, xml);
	}

	public synchronized void addOutputTable(String name)
	{
		_outputTableNames.add(name);
	}

	public synchronized void run() throws ServiceException
	{
		if (_destroyed) {
			throw new ServiceException("The execution of " + _storedProcess.getPath() + " has been destroyed.");
		}

		Map<String, String> variables = new TreeMap<String, String>();
		variables.put("SYSCC", "0");
		variables.put("SYSMSG", "");
		variables.putAll(_parameters);
		_variables = variables;

		_outputStreams.clear();
		_outputStreamTypes.clear();
		for (StreamDefinition stream : _storedProcess.getStreams()) {
			if (stream.isOutput() && _inputStreams.containsKey(stream.getName())) {
				_outputStreams.put(stream.getName(), _inputStreams.get(stream.getName()).clone());
				_outputStreamTypes.put(stream.getName(), _inputStreamTypes.get(stream.getName()));
			}
		}

		_webout = _storedProcess.isStreamCapable() ? weboutDocument(variables).getBytes(StandardCharsets.UTF_8) : null;

		_outputTables.clear();
		for (String name : _outputTableNames) {
			String xml = _inputTables.get(name);
			_outputTables.put(name, (xml == null) ? "<TABLE/>" : xml);
		}

		_resultPackage = null;
		if (_storedProcess.isPackageCapable()) {
			ResultPackage resultPackage = new ResultPackage(_storedProcess.getName());
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> v : variables.entrySet()) {
				text.append(v.getKey()).append('=').append(v.getValue()).append('\n');
			}
			resultPackage.addEntry(new TextFileEntry("variables.txt", "text/plain", text.toString()));
			for (Map.Entry<String, byte[]> in : _inputStreams.entrySet()) {
				String type = _inputStreamTypes.get(in.getKey());
				resultPackage.addEntry(new BinaryFileEntry(in.getKey(), (type == null) ? "application/octet-stream" : type, in.getValue()));
			}
			_resultPackage = resultPackage;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Ran " + _storedProcess.getPath() + " with variables " + variables.keySet());
		}
	}

	/**
	 * The echo has nothing to wait for, so it runs at once.
	 */
	public void start() throws ServiceException
	{
		run();
	}

	public synchronized String getVariable(String name)
	{
		if (_variables.containsKey(name)) {
			return _variables.get(name);
		}
		if (_parameters.containsKey(name)) {
			return _parameters.get(name);
		}
		if ("SYSCC".equals(name)) {
			return "0";
		}
		if ("SYSMSG".equals(name)) {
			return "";
		}
		return null;
	}

	public synchronized byte[] getOutputStream(String name)
	{
		byte[] data = _outputStreams.get(name);
		return (data == null) ? null : data.clone();
	}

	public synchronized String getOutputStreamContentType(String name)
	{
		return _outputStreamTypes.get(name);
	}

	public synchronized byte[] getWebout()
	{
		return (_webout == null) ? null : _webout.clone();
	}

	public String getWeboutContentType()
	{
		return "text/xml";
	}

	public synchronized ResultPackageInterface getResultPackage()
	{
		return _resultPackage;
	}

	public synchronized String getOutputTable(String name)
	{
		return _outputTables.get(name);
	}

	public synchronized void destroy()
	{
		_destroyed = true;
		_parameters.clear();
		_inputStreams.clear();
		_inputStreamTypes.clear();
		_inputTables.clear();
		_outputTableNames.clear();
		_variables = new TreeMap<String, String>();
		_outputStreams.clear();
		_outputStreamTypes.clear();
		_outputTables.clear();
		_webout = null;
		_resultPackage = null;
	}

	public synchronized boolean isDestroyed()
	{
		return _destroyed;
	}

	private static String weboutDocument(Map<String, String> variables)
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><variables>");
		for (Map.Entry<String, String> v : variables.entrySet()) {
			sb.append("<variable name=\"").append(escape(v.getKey())).append("\">");
			sb.append(escape(v.getValue())).append("</variable>");
		}
		return sb.append("</variables>").toString();
	}

	/**
	 * Escapes markup; characters XML 1.0 does not allow become U+FFFD.
	 */
	private static String escape(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			case '\r': sb.append("&#13;"); break;
			case '\t': sb.append("&#9;"); break;
			case '\n': sb.append("&#10;"); break;
			default:
				if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
					sb.append(c).append(s.charAt(++i));
				}
				else if (c < 0x20 || Character.isSurrogate(c) || c == 0xFFFE || c == 0xFFFF) {
					sb.append('\uFFFD');
				}
				else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
