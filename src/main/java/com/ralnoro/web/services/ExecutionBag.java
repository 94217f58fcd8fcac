package com.ralnoro.web.services;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.ExecutionInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps what one stored process call leaves behind: the session it ran in and the executions to
 * destroy once the response has been written. A one-way call is not destroyed by the caller.
 */
public class ExecutionBag {
	private static final Logger LOG = Logger.getLogger(ExecutionBag.class);

	private SessionContextInterface _sessionContext;
	/**
	 * A list, so destroyAll() works in the order executions were added; addExecution() keeps
	 * duplicates out.
	 */
	private final List<ExecutionInterface> _executions = new ArrayList<ExecutionInterface>();
	/**
	 * Set once the execution has been started one-way; callers then skip destroyAll() so the run
	 * can finish.
	 */
	private boolean _oneWay = false;

	public ExecutionBag() {
	}

	/**
	 * Unlike addExecution() and destroyAll(), this setter and the one-way flag are not
	 * synchronized.
	 */
	public void setSessionContext(SessionContextInterface sessionContext) {
		_sessionContext = sessionContext;
	}

	public SessionContextInterface getSessionContext() {
		return _sessionContext;
	}

	/**
	 * Adds an execution to be destroyed by destroyAll(). Null and an execution already added are
	 * ignored.
	 */
	public synchronized void addExecution(ExecutionInterface execution) {
		if (execution != null && !_executions.contains(execution)) {
			_executions.add(execution);
		}
	}

	public void setOneWay(boolean oneWay) {
		_oneWay = oneWay;
	}

	public boolean isOneWay() {
		return _oneWay;
	}

	/**
	 * Destroys every added execution that is not destroyed yet and forgets them all, so a second
	 * call does nothing. A failure to destroy one execution is logged and does not stop the others.
	 * The session context is left alone; it belongs to whoever set it.
	 */
	public synchronized void destroyAll() {
		for (ExecutionInterface execution : _executions) {
			try {
				if (!execution.isDestroyed()) {
					execution.destroy();
				}
			} catch (RuntimeException e) {
				LOG.warn("Could not destroy a stored process execution.", e);
			}
		}
		_executions.clear();
	}
}
