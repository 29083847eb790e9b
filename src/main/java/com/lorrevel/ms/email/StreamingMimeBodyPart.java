/*
 * A MIME body part that draws its content from an input stream instead of holding it in memory.
 * With base64 encoding, the stream is encoded while it is read.
 */
package com.lorrevel.ms.email;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.lang.StringUtils;

public class StreamingMimeBodyPart extends MimeBodyPart
{
    public StreamingMimeBodyPart( InputStream data, String encoding )
    {
        super();
        
        if ( StringUtils.equals( encoding, "base64" ) )
        {
            // The true flag makes Base64InputStream encode rather than decode, so raw stored bytes
            // come out as base64 text.
            this.contentStream = new Base64InputStream( data, true );
        }
        else
        {
            this.contentStream = data;
        }
    }
    
    protected InputStream getContentStream() throws MessagingException
    {
        // Hands JavaMail the stream set in the constructor.
        return this.contentStream;
    }
}
