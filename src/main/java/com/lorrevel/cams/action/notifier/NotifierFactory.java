package com.lorrevel.cams.action.notifier;

import com.lorrevel.cams.util.ClassLookup;

import dagger.ObjectGraph;

import java.lang.annotation.Annotation;

import javax.inject.Inject;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a {@link Notifier}. The global dependencies are injected and
 * the specific dependencies for the configuration can be passed in.
 */
public class NotifierFactory {
	private static Logger log = LoggerFactory.getLogger(NotifierFactory.class);
	private final ObjectGraph global_deps;
	private final ClassLookup<? extends Notifier> class_lookup;

	
	@Inject
	public NotifierFactory(ObjectGraph global_deps) {
		// Defaults to notifier classes marked with @BuiltInNotifier.
		this(global_deps, BuiltInNotifier.class);		
	}
	/**
	 * Constructor that allows the creation of components that use custom notifiers
	 * @param global_deps the global dependency graph
	 * @param notifier_annotation the annotation marking the notifier classes to look up
	 */
	public NotifierFactory(ObjectGraph global_deps, Class<? extends Annotation> notifier_annotation) {
		this.global_deps = global_deps;
		this.class_lookup = new ClassLookup<>(notifier_annotation);
	}
	
	/**
	 * Builds the notifier
	 * @param action_config configuration for the service
	 * @param notification_type the type of the notifier to build
	 * @return a new {@link Notifier}
	 */
	public Notifier build(JSONObject action_config, String notification_type) {
		// Each call gets a fresh child graph, so this action_config is bound only for the notifier
		// built from it. The child graph is built even when the type is unknown.
		ObjectGraph local_deps = global_deps.plus(new NotifierFactoryConfigModule(action_config));
		
		if(class_lookup.hasImplementingClass(notification_type)) {
			// The class must also be listed in NotifierFactoryConfigModule's injects, or the graph
			// refuses to provide it.
			Class<? extends Notifier> notifier_class = class_lookup.get(notification_type);
			return local_deps.get(notifier_class);
		} else {
			throw new IllegalArgumentException("Unknown notification type: " + notification_type);
		}		
	}
}
