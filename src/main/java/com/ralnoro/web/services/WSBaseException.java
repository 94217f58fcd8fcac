/*
 * Checked exception that carries fault details beside its message: a fault string, a client-fault
 * flag, a numeric error code and an optional array of related exceptions. Until a setter changes
 * them, the exception is not a client fault and its code is
 * FAULT_ERROR_CODE_SERVER_GENERAL_CONFIG. None of the four constructors set these extra fields, so
 * callers set them after construction.
 */
package com.ralnoro.web.services;

/**
 * WSBaseException exceptions are specialized exceptions used by services.
 *
 */
public class WSBaseException extends Exception {

	private static final long serialVersionUID = 1L;
	private String _faultString;
    private boolean _isClientFault= false;
    private int _errorCode = Constants.FAULT_ERROR_CODE_SERVER_GENERAL_CONFIG;
    /**
     * Stored and returned as the same array reference, with no copy made.
     */
    private Exception[] _exceptions;

    public WSBaseException() {
        super();
    }

    public WSBaseException(String msg) {
        super(msg);
    }

    public WSBaseException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public WSBaseException(Throwable cause) {
        super(cause);
    }
    
    public void setFaultString(String faultString) {
        _faultString = faultString;
    }
    
    public String getFaultString() {
        return _faultString;
    }
    
    public void setClientFault(boolean isClientFault) {
        _isClientFault = isClientFault;
    }
    
    public boolean isClientFault() {
        return _isClientFault;
    }
    
    public void setErrorCode(int errorCode) {
        _errorCode = errorCode;
    }
    
    public int getErrorCode() {
        return _errorCode;
    }
    
    public Exception[] getExceptions() {
        return _exceptions;
    }
    
    public void setExceptions(Exception[] exceptions) {
        _exceptions = exceptions;
    }
}
