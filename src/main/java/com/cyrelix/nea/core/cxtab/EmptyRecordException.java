/*
 * Subclass of NDSException that adds no state or behaviour; each constructor only passes its
 * arguments to the matching superclass constructor.
 */
package com.cyrelix.nea.core.cxtab;

import com.cyrelix.nea.util.NDSException;

public class EmptyRecordException extends NDSException
{

	/**
	 * A fixed ID keeps serialized instances readable across changes to this class.
	 */
	private static final long serialVersionUID = -3848769826605005899L;

	
	public EmptyRecordException() {   super(); }

	public EmptyRecordException(String s) {   super(s); }
	
	public EmptyRecordException(String prompt, Exception exception) { super(prompt,exception); }

}
