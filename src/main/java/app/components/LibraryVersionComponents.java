/*
 * Builds ComponentDefinition entries that expose VersionedLibrary to the component container. A
 * fixed name and version become a ready LibraryVersion held by a ComponentFactoryHolder, with no
 * dependencies. An app-info entry instead declares a dependency on Context and uses
 * ComponentFactory with variant 0, so its version string is computed from the device when the
 * container creates it.
 */
package app.components;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;

import appinfo.AppInfoKind;
import runtime.ComponentDefinition;
import runtime.ComponentFactoryHolder;
import runtime.Dependency;

public final class LibraryVersionComponents {
    public static ComponentDefinition<?> createLibraryVersionComponent(String libraryName, String version) {
        LibraryVersion libraryVersion = new LibraryVersion(libraryName, version);
        Class[] clsArr = new Class[0];
        HashSet interfaces = new HashSet();
        HashSet dependencies = new HashSet();
        HashSet hashSet3 = new HashSet();
        interfaces.add(VersionedLibrary.class);
        // The extra interface array is empty, so the provided set is just VersionedLibrary.
        Collections.addAll(interfaces, clsArr);
        ComponentFactoryHolder componentFactory = new ComponentFactoryHolder(libraryVersion, 0);
        return new ComponentDefinition<>(null, new HashSet(interfaces), new HashSet(dependencies), 0, 1, componentFactory, hashSet3);
    }

    public static ComponentDefinition createAppInfoComponent(String libraryName, AppInfoKind appInfoKind) {
        Class[] clsArr = new Class[0];
        HashSet interfaces = new HashSet();
        HashSet dependencies = new HashSet();
        HashSet hashSet3 = new HashSet();
        interfaces.add(VersionedLibrary.class);
        for (Class cls : clsArr) {
            if (cls == null) {
                throw new NullPointerException("Null interface");
            }
        }
        Collections.addAll(interfaces, clsArr);
        Dependency dependency = new Dependency(Context.class, 1, 0);
        // Context is not among the provided interfaces, so this self-dependency check passes here.
        if (interfaces.contains(dependency.type)) {
            throw new IllegalArgumentException("Components are not allowed to depend on interfaces they themselves provide.");
        }
        dependencies.add(dependency);
        return new ComponentDefinition<>(null, new HashSet(interfaces), new HashSet(dependencies), 0, 1, new ComponentFactory(libraryName, appInfoKind, 0), hashSet3);
    }

    /**
     * Empty marker type; ComponentFactory casts its provider to it before reading the kind.
     */
    public interface ComponentMarker<T> {
    }
}
