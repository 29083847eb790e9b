/*
 * Wraps one Velocity engine, initialised once in the constructor and reused for every call.
 * process renders a template string against a map of values and returns the resulting text.
 */
package com.lorrevel.ms.email;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Fills templated e-mail parts with Velocity: each replacement is a reference, e.g. $name.
 */
public class EmailTemplateEngine
{
    private final VelocityEngine engine = new VelocityEngine();

    public EmailTemplateEngine()
    {
        engine.init();
    }

    /**
     * With no replacements the references stay as written.
     */
    public String process( String template, Map<String, Object> replacements )
    {
        StringWriter out = new StringWriter();
        // The class name is the template name that Velocity uses in its log and error messages.
        // Output is collected in memory and returned whole.
        engine.evaluate( new VelocityContext( replacements ), out, EmailTemplateEngine.class.getName(), template );
        return out.toString();
    }
}
