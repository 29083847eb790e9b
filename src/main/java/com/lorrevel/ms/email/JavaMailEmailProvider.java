/*
 * Sends email over SMTP through JavaMail, with a single worker thread that is started by the
 * constructor and runs run(). sendMessage registers a status through the base class and queues it.
 * The worker takes one status at a time, builds a MIME message from the config read at that
 * moment, and marks the status SENDING, then SENT or FAILED. Each message is a multipart/related
 * whose first part is a multipart/alternative of the text parts, followed by the attachments. An
 * HTML part's $IMAGES$ marker is replaced with tags for image attachments, which the tags
 * reference by content ID.
 */
package com.lorrevel.ms.email;

import com.lorrevel.ms.api.email.EmailMessage;
import com.lorrevel.ms.api.email.EmailPart;
import com.lorrevel.ms.api.email.EmailStatus;
import com.evs.utils.data.objectstore.ObjectStore;
import com.evs.utils.data.objectstore.ObjectStoreException;
import com.evs.utils.data.objectstore.ObjectStoreResult;

import java.time.Instant;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.PreencodedMimeBodyPart;

import org.apache.commons.lang3.StringUtils;

public class JavaMailEmailProvider extends EmailProvider implements Runnable
{
    /**
     * Fills templated text parts with the message's replacements before they are added.
     */
    private EmailTemplateEngine emailTemplateEngine;

    /**
     * Every setting is optional; run() falls back to localhost, port 25, no STARTTLS, no
     * authentication and mailer@localhost when a value is empty.
     */
    public static class Config
    {
        public final Optional<Boolean> enabled;
        public final Optional<Boolean> auth_enabled;
        public final Optional<String> username;
        public final Optional<String> password;
        public final Optional<String> host;
        public final Optional<Integer> port;
        public final Optional<Boolean> use_tls;
        public final Optional<String> from;

        /**
         * Leaves every setting empty, so each message would be sent with all the defaults.
         */
        public Config()
        {
            enabled = Optional.empty();
            auth_enabled = Optional.empty();
            username = Optional.empty();
            password = Optional.empty();
            host = Optional.empty();
            port = Optional.empty();
            use_tls = Optional.empty();
            from = Optional.empty();
        }

        /**
         * Null arguments become empty Optionals, so they fall back to the same defaults.
         */
        public Config( Boolean enabled, Boolean auth_enabled, String username, String password, String host, Integer port, Boolean use_tls, String from )
        {
            this.enabled = Optional.ofNullable( enabled );
            this.auth_enabled = Optional.ofNullable( auth_enabled );
            this.username = Optional.ofNullable( username );
            this.password = Optional.ofNullable( password );
            this.host = Optional.ofNullable( host );
            this.port = Optional.ofNullable( port );
            this.use_tls = Optional.ofNullable( use_tls );
            this.from = Optional.ofNullable( from );

        }
    }
    
    /**
     * Unbounded. Filled by sendMessage on caller threads and drained only by the worker thread.
     */
    private BlockingQueue<EmailStatus> messages_to_send;
    private ExecutorService executor;
    private ObjectStore attachment_object_store;
    private Config config;
    
    /**
     * The worker begins polling as soon as the executor accepts this object.
     */
    public JavaMailEmailProvider( ObjectStore attachment_object_store, EmailTemplateEngine emailTemplateEngine )
    {
        this.attachment_object_store = attachment_object_store;
        this.messages_to_send = new LinkedBlockingQueue<EmailStatus>();
        this.executor = Executors.newSingleThreadExecutor();
        this.executor.execute( this );
        this.emailTemplateEngine = emailTemplateEngine;
    }
    

    @Override
    public EmailStatus sendMessage( EmailMessage em )
    {
        // The same status object is stored in the base map and queued, so updates made by the
        // worker show up in getMessageStatus.
        EmailStatus status = this.addNewMessage( em );
        this.messages_to_send.add( status );
        
        return status;
    }
    
    public Config getConfig()
    {
        return this.config;
    }
    
    public void setConfig( Config new_config )
    {
        this.config = new_config;
    }

    @Override
    public void run()
    {
        while( !Thread.currentThread().isInterrupted() )
        {
            try
            {
                // A one-second timeout instead of a blocking take makes the loop recheck the
                // interrupt flag at least once a second.
                EmailStatus to_send = this.messages_to_send.poll( 1, TimeUnit.SECONDS );

                if ( to_send == null )
                {
                    continue;
                }
                
                to_send.setStatus( "SENDING" );
                EmailMessage em = to_send.getMessage();
                if ( em != null )
                {
                    try
                    {
                        // Use a local copy of the configuration so a concurrent update does not
                        // change the message being sent.
                        Config current_config = config;
                        // Built fresh for each message, so a config change takes effect from the
                        // next message onward.
                        final Properties properties = new Properties();
                        properties.setProperty( "mail.smtp.host", current_config.host.orElse( "localhost" ) );
                        properties.setProperty( "mail.smtp.port", Integer.toString( current_config.port.orElse( 25 ) ) );
                        properties.setProperty( "mail.smtp.starttls.enable", Boolean.toString( current_config.use_tls.orElse( Boolean.FALSE ) ) );
                        properties.setProperty( "mail.smtp.auth", Boolean.toString( current_config.auth_enabled.orElse( Boolean.FALSE ) ) );
                        // The TLS protocol is pinned to TLSv1.2 regardless of config.
                        properties.setProperty( "mail.smtp.ssl.protocols", "TLSv1.2" );
             
                        // When the authenticator branch returns null, map yields an empty
                        // Optional, so both a false and an absent auth_enabled fall through to a
                        // session without an authenticator.
                        Session session = current_config.auth_enabled.map( auth -> {
                            if ( auth )
                            {
                                Authenticator authenticator = new Authenticator()
                                {
                                    protected PasswordAuthentication getPasswordAuthentication()
                                    {
                                        // A missing username or password is sent as an empty
                                        // string rather than failing the message.
                                        return new PasswordAuthentication( current_config.username.orElse( "" ), current_config.password.orElse( "" ) );
                                    }
                                };
                                
                                return Session.getInstance( properties, authenticator );
                            }
                            else{
                                return null;
                            }
                        } ).orElseGet( () -> Session.getInstance( properties ) );
                        
                        // Construct the message
                        MimeMessage message = new MimeMessage( session );
                        String from = current_config.from.orElse( "mailer@localhost" );
                        InternetAddress from_address = new InternetAddress( from );
                        message.setFrom( from_address );
                        // Return-Path carries the bare address from the From header, without its
                        // display name.
                        message.setHeader( "Return-Path", "<" + from_address.getAddress() + ">" );

                        // Inline images get unique content ids, suffixed with the local
                        // address, or with the from address if no local address is available.
                        InternetAddress server_address = InternetAddress.getLocalAddress( session );
                        // Gives content IDs of the form image.N.suffix, with N counting images in
                        // attachment order from 0.
                        String id_suffix = server_address == null ? from_address.getAddress() : server_address.getAddress();
            
                        // Add each recipient as a to recipient
                        String[] toList = em.getToList();
                        // Each recipient is parsed on its own; a malformed address throws, and the
                        // catch below marks the whole message FAILED.
                        for (int i = 0; i < toList.length; i++)
                        {
                            message.addRecipient( Message.RecipientType.TO, new InternetAddress( toList[i] ) );
                        }
                        
                        message.setSubject( em.getSubject() );
                        message.setSentDate( Date.from( Instant.now( ) ) );
                        
                        // The text must come first in the related part and the images after it, so
                        // the cid references in the HTML resolve against parts of the same
                        // message.
                        MimeMultipart relatedMultipart = new MimeMultipart("related");
                        List<String> imageIds = new LinkedList<>();
                        List<MimeBodyPart> attachmentParts = new LinkedList<>();
                        if ( em.getAttachments() != null && em.getAttachments().size() > 0 )
                        {
                            // The lambda cannot change a local int, so this counter numbers the
                            // images 0, 1, 2 as they are met.
                            AtomicInteger imgIdx = new AtomicInteger(0);
                            em.getAttachments().forEach( attachment -> {
                                try
                                {                                    
                                    MimeBodyPart mimePart;
                                    
                                    // An inline body is already encoded text, so
                                    // PreencodedMimeBodyPart only declares the encoding instead of
                                    // encoding the text again.
                                    if ( attachment.getBody() != null )
                                    {
                                        mimePart = new PreencodedMimeBodyPart(attachment.getEncoding());
                                        
                                        String bodyStr = attachment.getBody();
                                        
                                        if ( StringUtils.equals( attachment.getEncoding(), "base64") )
                                        {
                                            // Strips all whitespace, then breaks the text into
                                            // 76-character lines joined by CRLF; a 200-character
                                            // body becomes lines of 76, 76 and 48.
                                            bodyStr = bodyStr.replaceAll( "\\s*", "" );
                                            bodyStr = String.join( "\r\n", bodyStr.split("(?<=\\G.{76})") );
                                        }

                                        mimePart.setContent( bodyStr, attachment.getMimeType() );
                                    }
                                    else
                                    {
                                        try 
                                        {
                                            // Without an inline body, the content is fetched from
                                            // the object store by reference and streamed rather
                                            // than loaded whole.
                                            ObjectStoreResult attachmentBodyObject = attachment_object_store.getObject( attachment.getBodyObjectRef() );                                        
                                            mimePart = new StreamingMimeBodyPart( attachmentBodyObject.getData(), attachment.getEncoding() );
                                            mimePart.setHeader( "Content-Transfer-Encoding", attachment.getEncoding() );
                                            mimePart.setHeader( "Content-Type", attachment.getMimeType() );
                                            
                                            // Only images from the object store get a content ID
                                            // and a place in imageIds. Inline-body images stay
                                            // plain attachments and never appear in the $IMAGES$
                                            // block.
                                            if ( attachment.getMimeType().startsWith( "image/" ) )
                                            {
                                                String id = String.format( "image.%d.%s", imgIdx.getAndIncrement(), id_suffix );
                                                mimePart.setContentID( String.format( "<%s>", id ) );
                                                imageIds.add( id );
                                            }
                                        }
                                        catch( ObjectStoreException objectStoreException )
                                        {
                                            // If we get here then we cannot get the attachment body for some reason so empty out the attachment.
                                            Logger.getGlobal().log( Level.WARNING, "Failed to load attachment body.", objectStoreException );
                                            
                                            // A failed fetch still attaches an empty part under
                                            // the attachment's name, so the message can go out
                                            // without it.
                                            mimePart = new MimeBodyPart();
                                            mimePart.setContent("", attachment.getMimeType());
                                            
                                            if ( attachment.getMimeType().startsWith( "image/" ) )
                                            {
                                                // A blank ID keeps the image's place in the order,
                                                // and the HTML block shows a placeholder there
                                                // instead of an img tag.
                                                imageIds.add( "" );
                                            }
                                        }
                                    }
                                    
                                    mimePart.setFileName( attachment.getName() );
                                    // An image the HTML part shows by its content id is inline.
                                    mimePart.setDisposition( mimePart.getContentID() != null ? "inline" : "attachment" );
                                    attachmentParts.add( mimePart );                            
                                } 
                                catch( MessagingException messagingException )
                                {
                                    // Only this attachment is dropped; the remaining attachments
                                    // and the message itself are still sent.
                                    Logger.getGlobal().log( Level.WARNING, "Failed to attach attachment to email.", messagingException );
                                }
                            } );
                        }
                        
                        MimeMultipart alternativeMultipart = new MimeMultipart("alternative");
                        
                        for( EmailPart part : em.getParts() )
                        {
                            BodyPart bodyPart = new MimeBodyPart();
                            // Any text type is accepted. Other types are logged and skipped, so a
                            // message with only non-text parts goes out with an empty alternative
                            // part.
                            if ( part.getMimeType().toLowerCase().startsWith( "text" ) )
                            {
                                String contentStr = part.getBody();
                                
                                if ( part.isTemplated() )
                                {
                                    // Templates are filled before the image block is inserted, so
                                    // a $IMAGES$ marker produced by the template is replaced as
                                    // well.
                                    contentStr = this.emailTemplateEngine.process( contentStr, em.getReplacements() );                                    
                                }
                                
                                if ( StringUtils.startsWith( part.getMimeType().toLowerCase(), "text/html" ) )
                                {
                                    StringBuffer imageBlock = new StringBuffer("");
                                    // One line per ID, in attachment order; for instance, IDs
                                    // image.0.x and a blank one give an img tag for cid:image.0.x
                                    // and then a "not available" box.
                                    imageIds.forEach( id -> {
                                        if ( StringUtils.isBlank( id ) )
                                        {
                                            imageBlock.append( "<div style=\"width: 100px; height: 75px; color:white; padding-top: 25px; font-family: sans-serif; background-color: blue; text-align: center\">Image Not Available</div><br>\n" );
                                        }
                                        else
                                        {
                                            imageBlock.append( String.format( "<img src=\"cid:%s\" alt=\"image\" /><br>\n", id ) );
                                        }
                                    } );
                                    
                                    contentStr = contentStr.replace( "$IMAGES$", imageBlock );
                                }
                                
                                // The charset parameter is taken from the part's own encoding
                                // value.
                                bodyPart.setContent( contentStr, part.getMimeType() + "; charset=" + part.getEncoding() );                                 
                                alternativeMultipart.addBodyPart( bodyPart );
                            }
                            else
                            {
                                Logger.getGlobal().log( Level.INFO, "Attempted to send unsupported mime type {0} - ignored", part.getMimeType() );    
                            }                            
                        }
                        
                        // The alternative multipart has to be wrapped in a body part before it can
                        // sit inside the related multipart.
                        MimeBodyPart bodyPart = new MimeBodyPart();
                        bodyPart.setContent( alternativeMultipart );
                        relatedMultipart.addBodyPart( bodyPart );
                        
                        for( MimeBodyPart attachment : attachmentParts )
                        {
                            relatedMultipart.addBodyPart( attachment );
                        }
                        
                        message.setContent( relatedMultipart );
                        // Sends through the session attached to the message, which includes any
                        // authenticator. A connection or delivery failure throws and lands in the
                        // catch below.
                        Transport.send( message );                        
                        
                        Logger.getGlobal().log( Level.INFO, "Email successfully sent" ); 
                        to_send.setStatus( "SENT" );
                    }
                    catch( Exception e )
                    {
                        // Any failure while building or sending ends as FAILED, and the status is
                        // not queued again.
                        Logger.getGlobal().log( Level.WARNING, "Exception sending email", e );
                        
                        to_send.setStatus( "FAILED" );
                    }                    
                }
            }
            catch ( InterruptedException e )
            {
                Thread.yield();
            }
        }
    }
}
