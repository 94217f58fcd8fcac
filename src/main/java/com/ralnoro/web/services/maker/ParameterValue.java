package com.ralnoro.web.services.maker;

import com.ralnoro.MissingValues;

/**
 * The value given for one input parameter, or the missing value given instead of one.
 * <p>
 * The value's class follows the parameter's internal type: String (0, 13, 15; 12 as "true" or
 * "false"), Boolean (12), Integer (2), Double (4), Date (6), String[] (1, 14, 16, 17; 11 as lower
 * and upper bound), List of Integer (3), List of Double (5), Object[] of Date (7), Integer[2] (8),
 * Double[2] (9), Date[2] (10).
 */
public class ParameterValue {
	/**
	 * A plain mutable holder. Nothing here checks that the value's class matches the parameter's
	 * internal type.
	 */
	private ParameterMetadata _parameterMetadata;
	private Object _value;
	/**
	 * Nothing keeps this and _value exclusive, so both may be set at once.
	 */
	private MissingValues _missingValue;

	public ParameterMetadata getParameterMetadata() {
		return _parameterMetadata;
	}

	public void setParameterMetadata(ParameterMetadata parameterMetadata) {
		_parameterMetadata = parameterMetadata;
	}

	public Object getValue() {
		return _value;
	}

	public void setValue(Object value) {
		_value = value;
	}

	/**
	 * The missing value, or null when a real value was given.
	 */
	public MissingValues getMissingValue() {
		return _missingValue;
	}

	public void setMissingValue(MissingValues missingValue) {
		_missingValue = missingValue;
	}
}
