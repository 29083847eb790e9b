package com.lorrevel.cams.action;

import com.lorrevel.cams.db.CommandMessage;
import com.lorrevel.cams.web.CommandBroadcaster;

import dagger.Lazy;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This implementation of Action broadcasts a {@link CommandMessage}
 *  through the {@link CommandBroadcaster}.
 */
@BuiltInAction
public class CommandAction implements Action {

    public static final String TYPE = "CommandAction";

    /** The "CommandName" field, which will be broadcast. */
    private final String commandName;

    /** The "Destination" field, which will be broadcast. */
    private final String destination;

    /** The "CommandType" field, which will be broadcast. */
    private final String commandType;

    /** The "Params" field, which should be a nested JSON object that
     * will be broadcast. */
    private final JSONObject params;

    /** The trigger type that this action responds to. */
    private final Class trigger_class;

    /** Broadcaster used to send the command. */
    private final Lazy<CommandBroadcaster> command_broadcaster;

    protected Logger log;

    /** Create an CommandAction, according to the config.
     * @param config The action's config, holding the "CommandName",
     *          "Destination", "CommandType" and optional "Params" fields.
     * @param trigger_class The trigger type that this action responds to.
     * @throws IllegalArgumentException if we got a problem with the supplied
     *      config.
     */
    @Inject
    public CommandAction(Lazy<CommandBroadcaster> command_broadcaster,
                         @Named("action_config") JSONObject config,
                         @Named("trigger_class") Class trigger_class)
            throws IllegalArgumentException {
        this.trigger_class = trigger_class;
        try {
            // A missing or non-string CommandName, Destination or CommandType makes construction
            // fail with IllegalArgumentException instead of JSONException.
            commandName = config.getString("CommandName");
            destination = config.getString("Destination");
            commandType = config.getString("CommandType");

            // isNull is true both when "Params" is absent and when it holds JSON null, and in both
            // cases params stays null. A non-object value throws and is wrapped as above.
            if (!config.isNull("Params")) {
                params = config.getJSONObject("Params");
            } else {
                params = null;
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(
                "Got exception while trying to create a CommandAction.", e);
        }
        // Lazy means the broadcaster is resolved only at the first broadcast, not when the action
        // is built.
        this.command_broadcaster = command_broadcaster;

        // getClass() gives a subclass its own logger name.
        log = LoggerFactory.getLogger(getClass());
    }

    /** Broadcast the CommandMessage, if the first trigger is of the
     *  trigger class this action responds to.
     */
    @Override
    public <T> void run(List<T> triggers) {
        // A null or empty trigger list does nothing.
        if (triggers == null)
            return;
        if (triggers.size() < 1)
            return;

        // Only the first trigger's type is tested, and later triggers are not checked. A null
        // first element throws NullPointerException.
        boolean trigger_class_matches =
                    trigger_class.isAssignableFrom(triggers.get(0).getClass());

        if (trigger_class_matches) {

            CommandMessage c = new CommandMessage();

            c.setCommandName(commandName);
            c.setDestination(destination);
            c.setCommandType(commandType);
            c.setParams(params);

            // The joined string is built only when debug is on; for example, triggers a and b log
            // "a, b".
            if (log.isDebugEnabled()) {
                log.debug("Running command action {}, which was triggered by {} ",
                        commandName,
                        triggers
                                .stream()
                                .map(t -> t.toString())
                                .reduce((s1, s2) -> s1 + ", " + s2)
                                        .orElse(""));
            }
            command_broadcaster.get().broadcastJson("Command", c);
        }
    }
}
