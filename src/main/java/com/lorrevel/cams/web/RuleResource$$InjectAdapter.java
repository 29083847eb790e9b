package com.lorrevel.cams.web;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injects com.lorrevel.cams.web.RuleResource
 */
public final class RuleResource$$InjectAdapter extends Binding<RuleResource> implements Provider<RuleResource> {
    /**
     * Holds the ObjectGraph dependency; it is null until attach runs, so get() must not be called
     * before linking.
     */
    private Binding<ObjectGraph> deps;

    public RuleResource$$InjectAdapter() {
        // false marks this binding as not a singleton, so every get() builds a new resource.
        super("com.lorrevel.cams.web.RuleResource", "members/com.lorrevel.cams.web.RuleResource", false, RuleResource.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        // The key string must match the key under which the graph provides ObjectGraph.
        deps = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", RuleResource.class, getClass().getClassLoader());
    }

    /**
     * Used internally to retrieve bindings/providers for this binding's
     * dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(deps);
    }

    @Override
    public RuleResource get() {
        // Constructor injection only; there are no injected fields to fill afterwards.
        RuleResource result = new RuleResource(deps.get());
        return result;
    }

}
