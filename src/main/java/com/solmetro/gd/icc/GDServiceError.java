/*
 * Builds the error record given back to service callers, holding an error code and a message. The
 * public constructor makes a custom error with a caller-chosen int code and details limited to a
 * few JSON-like types. The package constructors either take a GDServiceErrorCode directly or map
 * an IccException's error kind onto one. Only the code and the message have getters.
 */
package com.solmetro.gd.icc;

import com.solmetro.gt.icc.IccException;

import java.util.ArrayList;
import java.util.Map;

/**
 * Holds information regarding errors in service SDK  
 */
public final class GDServiceError {

	private final GDServiceErrorCode errorCode;
	private String message;
	private int code;
	private Object details;

	/**
	 * @param code Additional code
	 * @param message Text string with message
	 * @param details Object that explains the error in more detail
	 * @throws IllegalArgumentException if details is of an unsupported type
	 */
	public GDServiceError(int code,String message,Object details) throws IllegalArgumentException 
	{
		// Only null or a Boolean, Double, Integer, Map, ArrayList, String or byte[] passes; a Long
		// or a LinkedList, for example, is rejected before any field is set.
		if((details != null)&&
			(!(details instanceof Boolean) &&
			   !(details instanceof Double) &&
			   !(details instanceof Integer) &&
			   !(details instanceof Map) &&
			   !(details instanceof ArrayList) &&
			   !(details instanceof String) &&
			   !(details instanceof byte[]))) {
			throw new IllegalArgumentException("Details Object is of an unsupported type");
		}

		this.message = message;
		// Errors built by callers always get the custom code, and their own int code is kept
		// beside it.
		this.errorCode = GDServiceErrorCode.GDServicesErrorCustom;
		this.code = code;
		this.details = details;
	}

	GDServiceError(GDServiceErrorCode errorCode, String message)
	{

		// A null code is refused at once, so this path never stores a null errorCode; code and
		// details stay 0 and null.
		if(errorCode == null) {
			throw new NullPointerException();
		}

		this.errorCode = errorCode;
		this.message = message;
	}

    GDServiceError(IccException exception)
	{
		// Each known IccException kind maps one to one onto a GDServiceErrorCode, and any other
		// kind falls back to the general code; every branch copies the exception's message.
		switch (exception.getError()) {
		case SERVICES_GENERAL:
			this.errorCode = GDServiceErrorCode.GDServicesErrorGeneral;
			this.message = exception.getMessage();
			break;
		case SERVICES_APP_NOT_FOUND:
			this.errorCode = GDServiceErrorCode.GDServicesErrorApplicationNotFound;
			this.message = exception.getMessage();
			break;
		case SERVICES_SERVICE_NOT_FOUND:
			this.errorCode = GDServiceErrorCode.GDServicesErrorServiceNotFound;
			this.message = exception.getMessage();
			break;
		case SERVICES_SERVICE_VERSION_NOT_FOUND:
			this.errorCode = GDServiceErrorCode.GDServicesErrorServiceVersionNotFound;
			this.message = exception.getMessage();
			break;
		case SERVICES_METHOD_NOT_FOUND:
			this.errorCode = GDServiceErrorCode.GDServicesErrorMethodNotFound;
			this.message = exception.getMessage();
			break;
		case SERVICES_NOT_ALLOWED:
			this.errorCode = GDServiceErrorCode.GDServicesErrorNotAllowed;
			this.message = exception.getMessage();
			break;
		case SERVICES_INVALID_PARAMS:
			this.errorCode = GDServiceErrorCode.GDServicesErrorInvalidParams;
			this.message = exception.getMessage();
			break;
		case SERVICES_IN_USE:
			this.errorCode = GDServiceErrorCode.GDServicesErrorInUse;
			this.message = exception.getMessage();
			break;
		default:
			this.errorCode = GDServiceErrorCode.GDServicesErrorGeneral;
			this.message = exception.getMessage();
			break;
		}
	}

	public final GDServiceErrorCode getErrorCode() {
		return errorCode;
	}

	public final String getMessage() {
		return message;
	}
}
