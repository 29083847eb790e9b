/*
 * Runs stored rules against system events and notification change sets that arrive as ids through
 * two Disruptor ring buffers. Each buffer sends every published id to thread_count RuleProcessor
 * handlers. Each handler holds its own share of the rules, loads the entity for the id through a
 * database session it opens for that event, and runs its rules. start() must be called once, and
 * before stop(): it builds rules from stored configs, spreads them across the processors by
 * position, starts both disruptors and hands their ring buffers to the sources. After that, the
 * RuleChangeListener callbacks and reloadAll change the processors' rule lists while events keep
 * flowing, each list guarded by its processor's one-permit semaphore.
 */
package com.lorrevel.cams.rule.engine;

import com.lorrevel.cams.db.DatabaseSessionModule;
import com.lorrevel.cams.db.NotificationsAccess;
import com.lorrevel.cams.db.RuleAccess;
import com.lorrevel.cams.db.RuleChangeListener;
import com.lorrevel.cams.db.SystemEventAccess;
import com.lorrevel.cams.db.entity.CAMSNotificationChangeSet;
import com.lorrevel.cams.db.entity.RuleConfig;
import com.lorrevel.cams.db.entity.SystemEvent;
import com.lorrevel.cams.rule.Rule;
import com.lorrevel.cams.rule.RuleFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;

import dagger.ObjectGraph;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.codec.binary.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RuleEngine implements RuleChangeListener
{
	/**
	 * Root graph; every database read below takes a DatabaseSessionModule from it, reads the
	 * access objects from a plus() child graph, and closes that module when done.
	 */
	private final ObjectGraph global_deps;
	private final SystemEventSource event_source;
	private final NotificationSource notification_source;
	private final RuleFactory rule_factory;
	/**
	 * Shared by every rule built for either trigger type, because each call to rule_factory.build
	 * receives it.
	 */
	private final ExecutorService action_pool;
	private final ExecutorService disruptor_pool;

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Null until start() creates them; stop() dereferences them, so stop() needs a prior start().
	 */
	private Disruptor<LongID> system_event_disruptor;
	private Disruptor<LongID> notification_disruptor;

	/**
	 * Position i in this list equals the processor's own index, and that index selects its future
	 * in each LongID.
	 */
	private List<RuleProcessor<SystemEvent, LongID>> system_event_rule_processors;
	private List<RuleProcessor<CAMSNotificationChangeSet, LongID>> notification_rule_processors;

	private int thread_count;

	private boolean started;

	@Inject
	public RuleEngine(final ObjectGraph global_deps,
	                  final SystemEventSource event_source,
	                  final NotificationSource notification_source,
	                  final RuleFactory rule_factory,
	                  @Named("thread_count") final int thread_count) {
		this.global_deps = global_deps;
		this.event_source = event_source;
		this.notification_source = notification_source;
		this.rule_factory = rule_factory;

		started = false;

		// Each disruptor runs one thread per handler and each has thread_count handlers, so
		// thread_count 4 needs 8 threads here; a thread_count of zero or less makes
		// newFixedThreadPool throw IllegalArgumentException.
		disruptor_pool = Executors.newFixedThreadPool(thread_count * 2);
		action_pool = Executors.newFixedThreadPool(thread_count);

		system_event_disruptor = null;
		notification_disruptor = null;

		// Kept as the modulo base that start() uses to spread rules across processors.
		this.thread_count = thread_count;

		system_event_rule_processors = new ArrayList<RuleProcessor<SystemEvent, LongID>>();
		// One accessor serves all processors; it keeps no per-event state and opens a fresh
		// session on each call.
		final Accessor<SystemEvent, LongID> event_getter =  new EventAccessor();
		for (int i=0; i<thread_count; i++) {
			system_event_rule_processors.add(new RuleProcessor<>(i, event_getter, SystemEvent.class));
		}

		notification_rule_processors = new ArrayList<RuleProcessor<CAMSNotificationChangeSet, LongID>>();
		final Accessor<CAMSNotificationChangeSet, LongID> notification_getter = new NotificationChangeAccessor();
		for (int i=0; i<thread_count; i++) {
			notification_rule_processors.add(new RuleProcessor<CAMSNotificationChangeSet, LongID>(i, notification_getter, CAMSNotificationChangeSet.class));
		}
	}

	/**
	 * Maps an event key of type ET to its entity of type T; a session must be closed after use
	 * because it owns a database session module.
	 */
	private abstract static class Accessor<T, ET>
	{
		public abstract Session<T, ET> newSession();

		public abstract static class Session<ST, SET> implements Closeable
		{
			public abstract ST get(final SET key);
		}
	}

	private class EventAccessor extends Accessor<SystemEvent, LongID>
	{
		@Override
		public Session<SystemEvent, LongID> newSession()
		{
			return new Session<SystemEvent, LongID>() {
				// The session owns this module from here until close(), so a processor keeps one
				// module open for the duration of one event.
				final DatabaseSessionModule session_module = global_deps.get(DatabaseSessionModule.class);
				final SystemEventAccess system_events = global_deps.plus(session_module).get(SystemEventAccess.class);

				@Override
				public SystemEvent get(final LongID id)
				{
					return system_events.get(id.get());
				}

				@Override
				public void close()
				{
					session_module.close();
				}
			};
		}
	}

	private class NotificationChangeAccessor extends Accessor<CAMSNotificationChangeSet, LongID>
	{
		@Override
		public Session<CAMSNotificationChangeSet, LongID> newSession()
		{
			return new Session<CAMSNotificationChangeSet, LongID>() {
				final DatabaseSessionModule session_module = global_deps.get(DatabaseSessionModule.class);
				final NotificationsAccess notifications = global_deps.plus(session_module).get(NotificationsAccess.class);

				@Override
				public CAMSNotificationChangeSet get(final LongID id)
				{
					return notifications.getChangeSet(id.get());
				}

				@Override
				public void close()
				{
					session_module.close();
				}
			};
		}
	}

	/**
	 * Disruptor handler holding one share of the rules for one trigger type. Every processor on a
	 * disruptor sees every event, so each rule runs once per event through whichever processor
	 * holds it.
	 */
	private class RuleProcessor<T, ET> implements EventHandler<ET>
	{
		private final int index;
		private final Class<T> trigger_class;
		private final Accessor<T, ET> accessor;

		private List<Rule> rules;
		/**
		 * A single permit makes this a mutex between the disruptor thread running onEvent and the
		 * listener threads calling add, remove and update.
		 */
		private final Semaphore rulesSemaphore = new Semaphore(1);

		private final Logger log;

		public RuleProcessor(final int index,
				             final Accessor<T, ET> accessor,
		                     final Class<T> type_class)
		{
			this.index = index;
			this.trigger_class = type_class;
			this.accessor = accessor;
			this.rules = new ArrayList<Rule>();
			log = LoggerFactory.getLogger(this.getClass());
		}

		@Override
		public void onEvent(final ET event, final long sequence, final boolean endOfBatch) throws Exception
		{
			// Stays false when the entity is null, loading it throws, or the wait for the
			// semaphore is interrupted; it becomes true once the loop ends, even if some rules
			// threw.
			boolean processedRules = false;
			try {
				// A new session is opened per event per processor: with thread_count 4, one
				// published id opens four sessions.
				try (final Accessor.Session<T, ET> access_session = accessor.newSession()) {
					T it = access_session.get(event);

					if (it == null) {
						log.warn("RuleProcessor got back null when attempting to retreive '" +
								trigger_class.getName() +
								"' with from event: " +
								event);
					} else {
						try
						{
							rulesSemaphore.acquire();
							try {
								for (Rule rule : this.rules) {
									try
									{
										// A failing rule is logged and skipped, so the remaining
										// rules of this processor still run.
										rule.process(it);
									} catch (Exception ruleEx) {
										log.warn(String.format("Exception thrown when processing CAMS rule: %s", rule.getId()), ruleEx);
									}
								}
								processedRules = true;
							}
							finally
							{
								rulesSemaphore.release();
							}
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				}
			} catch (Exception ex) {
				// Failures while opening or closing the session or loading the entity end up here;
				// the finally block still settles the future.
				log.warn(String.format("Exception thrown when processing event: %s", event.toString()), ex);
			}
			finally
			{
				//Fire the completable future
				if (event instanceof LongID)
				{
					final LongID lid = (LongID) event;
					final List<CompletableFuture<String>> futures = lid.getFutures();
					if(futures != null) {
						try {
							// Each processor completes only the future at its own index, so a
							// publisher that wants every result needs one future per processor; a
							// shorter list ends in the catch below and is only logged.
							final CompletableFuture<String> cf = futures.get(index);
							if (processedRules) {
								cf.complete("success");
							} else {
								cf.completeExceptionally(new Exception("Rules not processed"));
							}
						}catch(Exception ex) {
							log.error("Error in futures completion", ex);
						}
					}
				}
			}
		}

		public void add(final Rule new_rule) {
			if (new_rule == null) {
				return;
			}

			try
			{
				rulesSemaphore.acquire();
				try {
					rules.add(new_rule);
				} finally {
					rulesSemaphore.release();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		public boolean remove(final RuleConfig config) {
			return remove(config.getId());
		}

		/**
		 * Removes at most the first rule with this id, then stops scanning.
		 */
		public boolean remove(final String id) {
			boolean found = false;

			try {
				rulesSemaphore.acquire();
				try {
					final ListIterator<Rule> rule_iter = this.rules.listIterator();

					Rule rule;
					while	(rule_iter.hasNext()) {
						rule = rule_iter.next();

						if (StringUtils.equals(rule.getId(), id)) {
							rule_iter.remove();
							found = true;
							break;
						}
					}
				} finally {
					rulesSemaphore.release();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			return found;
		}

		/**
		 * Returns false for null, which is what callers pass in when rule_factory.build fails to
		 * produce a rule.
		 */
		public boolean update(final Rule newRule) {
			if (newRule == null) {
				return false;
			}

			boolean found = false;

			try {
				rulesSemaphore.acquire();
				try {
					final ListIterator<Rule> rule_iter = this.rules.listIterator();

					Rule rule;
					while	(rule_iter.hasNext()) {
						rule = rule_iter.next();

						if (StringUtils.equals(rule.getId(), newRule.getId())) {
							// Removing and then adding through the iterator puts the new rule at
							// the old one's position with the cursor after it, so scanning
							// continues and every rule with a matching id is replaced.
							rule_iter.remove();
							rule_iter.add(newRule);
							found = true;
						}
					}
				} finally {
					rulesSemaphore.release();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			return found;
		}

		/**
		 * Returns the live list rather than a copy.
		 */
		public List<Rule> getRules() {
			return rules;
		}
	}

	/**
	 * The flag is set before any work, so a second call is rejected even if the first one threw
	 * partway through.
	 */
	public void start() throws IllegalStateException {
		if (started) {
			throw new IllegalStateException("Rule engine already running.");
		}

		started = true;

		// The module stays open until the end of this block, that is, until both disruptors have
		// been started.
		try (final DatabaseSessionModule session = global_deps.get(DatabaseSessionModule.class)) {
			final RuleAccess rule_access = global_deps.plus(session).get(RuleAccess.class);

			// The Disruptor requires the ring size to be a power of two, as 1024 is.
			system_event_disruptor =
					new Disruptor<LongID>(
							new LongID.Factory(),
							1024,
							disruptor_pool);

			EventHandler<LongID>[] system_event_handlers = system_event_rule_processors.toArray(new EventHandler[0]);
			// Registered as parallel handlers, so each processor receives every published id.
			system_event_disruptor.handleEventsWith(system_event_handlers);

			List<RuleConfig> rule_configs = rule_access.getRuleConfigs("SystemEvent");
			ListIterator<RuleConfig> system_iter = rule_configs.listIterator();
			RuleConfig rule_cfg;
			Rule new_rule;
			while (system_iter.hasNext()) {
				rule_cfg = system_iter.next();

				// if rule_config has an empty id, just remove it
				if (rule_cfg.getId().isEmpty()) {
					rule_access.removeRuleConfig(rule_cfg);
					continue;
				}

				try {
					new_rule = rule_factory.build(rule_cfg, action_pool, SystemEvent.class);

					if (new_rule == null) {
						log.warn("Failed to create System Event rule. (rule id: " + rule_cfg.getId() + ")");
					} else {
						// previousIndex is the config's position in the fetched list, so with
						// thread_count 4 the config at position 5 goes to processor 1; skipped and
						// failed configs still use up positions.
						system_event_rule_processors.get(system_iter.previousIndex() % thread_count).add(new_rule);
						log.debug("Added System Event rule (" + rule_cfg.getId() + ") to RuleProcessor (" + (system_iter.previousIndex() % thread_count) + ").");
					}
				} catch (Exception ruleEx) {
					log.warn("Caught exception while trying to create System Event rule: " + rule_cfg.getId(), ruleEx);
				}
			}

			// Rules are loaded before the disruptor starts, so the very first event already sees
			// them; the source receives the ring buffer only once the handlers are running.
			final RingBuffer<LongID> ring_buffer = system_event_disruptor.start();

			this.event_source.setRingBuffer(ring_buffer);

			notification_disruptor =
					new Disruptor<LongID>(
							new LongID.Factory(),
							1024,
							disruptor_pool);

			EventHandler<LongID>[] notification_handlers = notification_rule_processors.toArray(new EventHandler[0]);
			notification_disruptor.handleEventsWith(notification_handlers);

			rule_configs = rule_access.getRuleConfigs("Notification");
			ListIterator<RuleConfig> notification_iter = rule_configs.listIterator();
			while (notification_iter.hasNext()) {
				rule_cfg = notification_iter.next();
				try {
					// Unlike system event rules, disabled notification configs are skipped here,
					// but they still take a position in the modulo spread.
					if (rule_cfg.getEnabled()) {
						new_rule = rule_factory.build(rule_cfg, action_pool, CAMSNotificationChangeSet.class);

						if (new_rule == null) {
							log.warn("Failed to create Notification rule. (rule id: " + rule_cfg.getId() + ")");
						} else {
							notification_rule_processors.get(notification_iter.previousIndex() % thread_count).add(new_rule);
							if (log.isDebugEnabled()) {
								log.debug("Added Notification rule (" + rule_cfg.getId() + ") to RuleProcessor (" + (notification_iter.previousIndex() % thread_count) + ").");
							}
						}
					} else {
						log.debug("Notification rule (" + rule_cfg.getId() + ") is disabled");
					}
				} catch (Exception ruleEx) {
					log.warn("Caught exception while trying to create Notification rule: " + rule_cfg.getId(), ruleEx);
				}
			}

			final RingBuffer<LongID> notification_ring_buffer = notification_disruptor.start();

			this.notification_source.setRingBuffer(notification_ring_buffer);
		}
	}

	public void stop()
	{
		// The disruptors are shut down before their thread pool; Disruptor.shutdown waits until
		// published events have been processed.
		system_event_disruptor.shutdown();
		notification_disruptor.shutdown();

		disruptor_pool.shutdown();
		action_pool.shutdown();
	}

	@Override
	public void ruleAdded(RuleConfig config) {
		add(config);
	}

	@Override
	public void ruleRemoved(RuleConfig config) {
		remove(config);
	}

	@Override
	public void ruleUpdated(RuleConfig config) {
		// The boolean that tells whether an existing rule was replaced is discarded.
		update(config);
	}

	@Override
	public void reloadAll() {
		reload(system_event_rule_processors, "SystemEvent", SystemEvent.class);
		reload(notification_rule_processors, "Notification", CAMSNotificationChangeSet.class);
	}

	/**
	 * Reconciles each processor with the stored configs: ids still stored are rebuilt and
	 * replaced, the others are removed, and leftover configs are added. Disabled notification
	 * configs are not filtered out here, unlike in start().
	 */
	private <T, ET> void reload(List<RuleProcessor<T,ET>> rps, String triggerType, Class<T> triggerClass) {
		try (final DatabaseSessionModule session = global_deps.get(DatabaseSessionModule.class)) {
			final RuleAccess rule_access = global_deps.plus(session).get(RuleAccess.class);

			// get new rules from db
			final Map<String, RuleConfig> rules = rule_access.getRuleConfigs(triggerType).
					stream().
					filter(Objects::nonNull).
					collect(Collectors.toMap(RuleConfig::getId, Function.identity()));

			// if a rule exists already within a rule processor that doesnt exist in the map
			// it is removed
			// if a rule exists already within a rule processor that exists in the map
			// it is updated
			// if a rule exists in the map that doesnt within any rule processor
			// it is added to the least busy rule processor

			for (RuleProcessor<T,ET> rp : rps) {
				final List<String> existingIds = rp.getRules().stream().
						map(Rule::getId).
						filter(Objects::nonNull).
						collect(Collectors.toList());

				// Taking each found id out of the map marks it as handled, so only configs that no
				// processor holds remain for the add pass below.
				existingIds.forEach(rule -> {
					RuleConfig newCfg = rules.remove(rule);
					if (newCfg != null) {
						// If build returns null, update receives null and returns false, so the
						// old rule stays in place.
						rp.update(rule_factory.build(newCfg, action_pool, triggerClass));
					} else {
						rp.remove(rule);
					}
				});
			}

			// add picks the processor list by each config's own trigger type and throws if a rule
			// cannot be built, which stops the remaining adds.
			rules.values().forEach(this::add);
		}
	}

	// convenience method to find rule processor with least number of rules
	// across all the passed rule processors
	public static <E, ET> RuleProcessor<E,ET> getLeastBusyProcessor(List<RuleProcessor<E,ET>> processors) {
		// Ties keep the earliest processor, and an empty list yields null; for example, rule
		// counts 3, 2, 2 select the second processor.
		RuleProcessor<E,ET> leastPopulatedRp = null;
		for (RuleProcessor<E,ET> ruleProcessor : processors) {
			if (leastPopulatedRp == null) {
				leastPopulatedRp = ruleProcessor;
			} else if (ruleProcessor.rules.size() < leastPopulatedRp.rules.size()) {
				leastPopulatedRp = ruleProcessor;
			}
		}
		return leastPopulatedRp;
	}

	public void add(final RuleConfig config) {
		// A trigger type that matches neither branch is ignored without error.
		final String triggerType = config.getTriggerType();

		if (triggerType.equals("SystemEvent")) {
			// The processor is chosen before the rule is built, and only a non-null rule is placed
			// in it.
			RuleProcessor<SystemEvent, LongID> leastPopulatedRp = getLeastBusyProcessor(system_event_rule_processors);
			Rule newRule = rule_factory.build(config, action_pool, SystemEvent.class);
			if (newRule == null) {
				throw new IllegalArgumentException("Failed to create new rule from config: " + config);
			}
			leastPopulatedRp.add(newRule);
		} else if (triggerType.equals("Notification")) {
			RuleProcessor<CAMSNotificationChangeSet, LongID> leastPopulatedRp = getLeastBusyProcessor(notification_rule_processors);
			Rule newRule = rule_factory.build(config, action_pool, CAMSNotificationChangeSet.class);
			if (newRule == null) {
				throw new IllegalArgumentException("Failed to create new rule from config: " + config);
			}
			leastPopulatedRp.add(newRule);
		}
	}

	public void remove(final RuleConfig config) {
		final String triggerType = config.getTriggerType();

		if (triggerType.equals("SystemEvent")) {
			// Stops at the first processor that removed the id, because start and add each place a
			// rule in a single processor.
			for (RuleProcessor<SystemEvent, LongID> ruleProcessor : system_event_rule_processors) {
				if (ruleProcessor.remove(config)) {
					break;
				}
			}
		} else if (triggerType.equals("Notification")) {
			for (RuleProcessor<CAMSNotificationChangeSet, LongID> ruleProcessor : notification_rule_processors) {
				if (ruleProcessor.remove(config)) {
					break;
				}
			}
		}
	}

	/**
	 * A fresh rule is built for each processor tried, until one reports that it held the id. If
	 * none did, as for a notification rule that was disabled at start, the rule is added and false
	 * is returned.
	 */
	private boolean update(final RuleConfig config) {
		final String triggerType = config.getTriggerType();

		if (triggerType.equals("SystemEvent")) {
			for (RuleProcessor<SystemEvent, LongID> ruleProcessor : system_event_rule_processors) {
				if (ruleProcessor.update(rule_factory.build(config, action_pool, SystemEvent.class))) {
					return true;
				}
			}
		} else if (triggerType.equals("Notification")) {
			for (RuleProcessor<CAMSNotificationChangeSet, LongID> ruleProcessor : notification_rule_processors) {
				if (ruleProcessor.update(rule_factory.build(config, action_pool, CAMSNotificationChangeSet.class))) {
					return true;
				}
			}
		}

		// For an unknown trigger type neither loop runs and add ignores it as well, so the call
		// only returns false.
		add(config);
		return false;
	}
}
