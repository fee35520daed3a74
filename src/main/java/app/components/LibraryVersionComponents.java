package app.components;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;

import appinfo.AppInfoKind;
import runtime.ComponentDefinition;
import runtime.ComponentFactoryHolder;
import runtime.Dependency;

public final class LibraryVersionComponents {
    /**
     * Provides VersionedLibrary with a fixed name and version and declares no dependencies.
     */
    public static ComponentDefinition<?> createLibraryVersionComponent(String str, String str2) {
        LibraryVersion libraryVersion = new LibraryVersion(str, str2);
        Class[] clsArr = new Class[0];
        HashSet hashSet = new HashSet();
        HashSet hashSet2 = new HashSet();
        HashSet hashSet3 = new HashSet();
        hashSet.add(VersionedLibrary.class);
        Collections.addAll(hashSet, clsArr);
        ComponentFactoryHolder componentFactory = new ComponentFactoryHolder(libraryVersion, 0);
        return new ComponentDefinition<>(null, new HashSet(hashSet), new HashSet(hashSet2), 0, 1, componentFactory, hashSet3);
    }

    /**
     * Provides VersionedLibrary with a value that is computed from the app Context at creation,
     * according to appInfoKind.
     */
    public static ComponentDefinition createAppInfoComponent(String str, AppInfoKind appInfoKind) {
        Class[] clsArr = new Class[0];
        HashSet hashSet = new HashSet();
        HashSet hashSet2 = new HashSet();
        HashSet hashSet3 = new HashSet();
        hashSet.add(VersionedLibrary.class);
        for (Class cls : clsArr) {
            if (cls == null) {
                throw new NullPointerException("Null interface");
            }
        }
        Collections.addAll(hashSet, clsArr);
        // Context is the only dependency, and ComponentFactory fetches it from the container.
        Dependency dependency = new Dependency(Context.class, 1, 0);
        // A component may not depend on a type it provides. Context is not in the provided set
        // here, so this check passes.
        if (!(!hashSet.contains(dependency.type))) {
            throw new IllegalArgumentException("Components are not allowed to depend on interfaces they themselves provide.");
        }
        hashSet2.add(dependency);
        // The sets are copied, so later changes to the local sets do not reach the definition.
        return new ComponentDefinition<>(null, new HashSet(hashSet), new HashSet(hashSet2), 0, 1, new ComponentFactory(str, appInfoKind, 0), hashSet3);
    }

    public interface ComponentMarker<T> {
    }
}
