/*
 * Creates component instances for a container in one of two ways, chosen by variant. With variant
 * 0, provider names an app-info kind, and the factory reads a value through the container's
 * Context and returns it as a LibraryVersion under libraryName. Any other variant treats provider
 * as a ComponentDefinition and delegates to its factory, wrapping the call in a trace section.
 */
package app.components;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Trace;

import com.google.firebase.FirebaseCommonRegistrar;

import appinfo.AppInfoKind;
import runtime.ComponentContainer;
import runtime.ComponentCreator;
import runtime.ComponentDefinition;

public final class ComponentFactory implements ComponentCreator {
    public final int variant;
    public final String libraryName;
    public final Object provider;

    public ComponentFactory(String libraryName, Object provider, int variant) {
        this.variant = variant;
        this.libraryName = libraryName;
        this.provider = provider;
    }

    @Override
    public final Object create(ComponentContainer componentContainer) {
        String value;
        switch (this.variant) {
            case 0:
                LibraryVersionComponents.ComponentMarker componentMarker = (LibraryVersionComponents.ComponentMarker) this.provider;
                Context context = (Context) componentContainer.get(Context.class);
                // The provider must be both a ComponentMarker and an AppInfoKind, or the casts
                // throw. Kind 10 gives targetSdkVersion, 11 gives minSdkVersion, 12 gives a device
                // type, and any other kind gives the installer package.
                switch (((AppInfoKind) componentMarker).kind) {
                    case 10:
                        ApplicationInfo applicationInfo = context.getApplicationInfo();
                        // A null ApplicationInfo yields an empty string rather than null, as do no
                        // matching feature and no installer, since LibraryVersion rejects null
                        // versions.
                        value = applicationInfo != null ? String.valueOf(applicationInfo.targetSdkVersion) : "";
                        break;
                    case 11:
                        ApplicationInfo applicationInfo2 = context.getApplicationInfo();
                        value = applicationInfo2 != null ? String.valueOf(applicationInfo2.minSdkVersion) : "";
                        break;
                    case 12:
                        // Features are checked in order, so a device that reports both television
                        // and watch is labelled tv.
                        value = context.getPackageManager().hasSystemFeature("android.hardware.type.television") ? "tv"
                                : context.getPackageManager().hasSystemFeature("android.hardware.type.watch") ? "watch"
                                : context.getPackageManager().hasSystemFeature("android.hardware.type.automotive") ? "auto"
                                : context.getPackageManager().hasSystemFeature("android.hardware.type.embedded") ? "embedded"
                                : "";
                        break;
                    default:
                        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                        value = installerPackageName != null ? FirebaseCommonRegistrar.a(installerPackageName) : "";
                        break;
                }
                return new LibraryVersion(libraryName, value);
            default:
                ComponentDefinition componentDefinition = (ComponentDefinition) this.provider;
                try {
                    // endSection runs in finally, so sections stay balanced even when the
                    // delegated factory throws.
                    Trace.beginSection(libraryName);
                    return componentDefinition.factory.create(componentContainer);
                } finally {
                    Trace.endSection();
                }
        }
    }
}
