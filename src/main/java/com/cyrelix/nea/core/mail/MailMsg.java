/*
 * Serializable holder for one outgoing mail: a raw recipient list, mutable subject and body
 * builders, and a reference string. It is filled either through the full constructor or through
 * the setters.
 */
package com.cyrelix.nea.core.mail;

import java.io.Serializable;
import java.util.ArrayList;

public class MailMsg implements Serializable
{
    private static final long serialVersionUID = -3843063033632143630L;
    private ArrayList mailingList;
    private StringBuilder subject;
    private StringBuilder body;
    private String reference;
    
    public MailMsg(){}
    /**
     * Keeps the given builders themselves, not copies, so later appends made by the caller also
     * change this message.
     */
    public MailMsg( ArrayList mailingList, StringBuilder subject,
                    StringBuilder body, String reference )
    {
        this.mailingList = mailingList;
        this.subject = subject;
        this.body = body;
        this.reference = reference;
    }
    public void setMailingList( ArrayList mailingList ){ this.mailingList = mailingList; }
    public void setSubject( StringBuilder subject ){ this.subject = subject; }
    public void setBody( StringBuilder body ){ this.body = body; }
    public void setReference( String reference ){ this.reference = reference; }
    
    public ArrayList getMailingList(){ return mailingList; }
    /**
     * Returns the stored builder itself, so appending to the result edits the message, unlike
     * getBody(boolean).
     */
    public StringBuilder getBody(){ return body; }
    // returns a copy of the body; no conversion is applied for either flag value
    public StringBuilder getBody( boolean toHtml )
    { 
    	if( toHtml )
    	{
    		return new StringBuilder( body.toString() );
    		 
    	}
    	else return new StringBuilder( body.toString() );
    }
    public StringBuilder getSubject(){ return subject; }
    public String getReference(){ return reference; }
    
    @Override
    public String toString() 
    {
       // Needs a subject to be set first, because the no-argument constructor leaves it null and
       // this would then throw.
       return this.subject.toString();
    }    
}
