/* Stand-in for the maker's platform library: an audit record. */
package com.ralnoro.svcs.audit.client;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * toString gives the record on one line.
 */
public class Audit
{
	private String _objectType;
	private String _actionType;
	private boolean _actionSucceeded;
	private String _sessionId;
	private String _userId;
	private List<AuditEntry> _auditEntries;
	private ActionExecutor _actionExecutor;
	private Date _timestamp;

	public String getObjectType()
	{
		return _objectType;
	}

	public void setObjectType(String objectType)
	{
		_objectType = objectType;
	}

	public String getActionType()
	{
		return _actionType;
	}

	public void setActionType(String actionType)
	{
		_actionType = actionType;
	}

	public boolean isActionSucceeded()
	{
		return _actionSucceeded;
	}

	public void setActionSucceeded(boolean actionSucceeded)
	{
		_actionSucceeded = actionSucceeded;
	}

	public String getSessionId()
	{
		return _sessionId;
	}

	public void setSessionId(String sessionId)
	{
		_sessionId = sessionId;
	}

	public String getUserId()
	{
		return _userId;
	}

	public void setUserId(String userId)
	{
		_userId = userId;
	}

	public List<AuditEntry> getAuditEntries()
	{
		return _auditEntries;
	}

	public void setAuditEntries(List<AuditEntry> auditEntries)
	{
		_auditEntries = auditEntries;
	}

	public ActionExecutor getActionExecutor()
	{
		return _actionExecutor;
	}

	public void setActionExecutor(ActionExecutor actionExecutor)
	{
		_actionExecutor = actionExecutor;
	}

	public Date getTimestamp()
	{
		return _timestamp;
	}

	public void setTimestamp(Date timestamp)
	{
		_timestamp = timestamp;
	}

	/**
	 * The fields and entries on one line; line breaks in values become spaces.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("Audit[");
		sb.append("timestamp=");
		if (_timestamp != null) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			sb.append(f.format(_timestamp));
		}
		else {
			sb.append("null");
		}
		sb.append(", objectType=").append(_objectType);
		sb.append(", actionType=").append(_actionType);
		sb.append(", actionSucceeded=").append(_actionSucceeded);
		sb.append(", sessionId=").append(_sessionId);
		sb.append(", userId=").append(_userId);
		sb.append(", actionExecutor=").append(_actionExecutor == null ? null : _actionExecutor.getExecutorName());
		sb.append(", entries={");
		if (_auditEntries != null) {
			for (int i = 0; i < _auditEntries.size(); i++) {
				AuditEntry e = _auditEntries.get(i);
				if (i > 0) {
					sb.append("; ");
				}
				sb.append(e.getPropertyName()).append('=').append(e.getNewValue());
			}
		}
		sb.append("}]");
		return sb.toString().replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
	}
}
