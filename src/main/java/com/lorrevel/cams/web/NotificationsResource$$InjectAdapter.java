/*
 * Dagger adapter that builds NotificationsResource: attach asks the Linker for the ObjectGraph
 * binding, getDependencies reports it as a get-time dependency, and get passes the resolved graph
 * to the constructor, giving a new instance on each call.
 */
package com.lorrevel.cams.web;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code NotificationsResource}
 *
 */
public final class NotificationsResource$$InjectAdapter extends Binding<NotificationsResource> implements Provider<NotificationsResource> {

    private Binding<ObjectGraph> deps;

    public NotificationsResource$$InjectAdapter() {
        super("com.lorrevel.cams.web.NotificationsResource", "members/com.lorrevel.cams.web.NotificationsResource", false, NotificationsResource.class);
    }

    @Override
    public void attach(Linker linker) {
        // Must run before get, because deps stays null until linking.
        deps = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", NotificationsResource.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(deps);
    }

    @Override
    public NotificationsResource get() {
        NotificationsResource result = new NotificationsResource(deps.get());
        return result;
    }
}
