/*
 * Base class for rules. It copies the name, id, enabled flag, encoders and tag from the config and
 * offers the matchability test used before matching. It also runs actions on the shared action
 * pool, while subclasses implement getType and process.
 */
package com.lorrevel.cams.rule;

import com.lorrevel.cams.action.Action;
import com.lorrevel.cams.db.entity.RuleConfig;
import com.lorrevel.cams.db.entity.SystemEvent;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Rule
{

    protected Logger log;
    protected final String id;
    protected final String name;
    protected final String tag;
    protected final ExecutorService action_pool;
    protected final boolean enabled;
    protected final List<String> encoders;

    public Rule(RuleConfig cfg,
                ExecutorService action_pool)
    {
        this.name = cfg.getName();
        this.action_pool = action_pool;
        this.id = cfg.getId();
        this.enabled = cfg.getEnabled();
        this.encoders = cfg.getEncodersAsList();
        this.tag = cfg.getTag();

        // getClass() names the logger after the concrete subclass, so each rule type logs under
        // its own class name.
        log = LoggerFactory.getLogger(getClass());
    }

    protected boolean isMaintenanceRule()
    {
        return "maintenance".equals(tag);
    }

    protected boolean eventIsMatchable(SystemEvent event)
    {
        // Maintenance-tagged rules accept every event; other rules accept only scheduled_event
        // events or events with alarms armed.
        return isMaintenanceRule() || "scheduled_event".equals(event.getType()) || event.getAlarmsArmed();
    }

    protected <T> void executeAction(final Action action, final List<T> triggers)
    {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                // enabled is checked when the task runs on the pool thread. Disabled rules still
                // reach executeAction and are only skipped at run time.
                if (enabled) {
                    log.debug("Running rule " + name + " .. enabled");
                    action.run(triggers);
                } else {
                    log.debug("Not running rule " + name + " .. not enabled");
                }
            }
        };
        this.action_pool.execute(r);
    }

    public String getId()
    {
        return id;
    }

    public abstract String getType();
    public abstract <T> List<T> process(T trigger);
}
