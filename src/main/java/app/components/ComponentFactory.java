package app.components;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Trace;

import com.google.firebase.FirebaseCommonRegistrar;

import appinfo.AppInfoKind;
import runtime.ComponentContainer;
import runtime.ComponentCreator;
import runtime.ComponentDefinition;

/**
 * Variant 0 builds a LibraryVersion from an AppInfoKind. Any other variant runs a
 * ComponentDefinition's factory inside a trace section.
 */
public final class ComponentFactory implements ComponentCreator {
    public final int variant;
    public final String libraryName;
    public final Object provider;

    public ComponentFactory(String str, Object obj, int i) {
        this.variant = i;
        this.libraryName = str;
        this.provider = obj;
    }

    @Override
    public final Object create(ComponentContainer componentContainer) {
        String obj;
        switch (this.variant) {
            case 0:
                String str = this.libraryName;
                LibraryVersionComponents.ComponentMarker componentMarker = (LibraryVersionComponents.ComponentMarker) this.provider;
                Context context = (Context) componentContainer.get(Context.class);
                // Every kind yields a string. A missing ApplicationInfo or installer gives "", so
                // the LibraryVersion constructor never receives null.
                switch (((AppInfoKind) componentMarker).kind) {
                    case 10:
                        ApplicationInfo applicationInfo = context.getApplicationInfo();
                        obj = applicationInfo != null ? String.valueOf(applicationInfo.targetSdkVersion) : "";
                        break;
                    case 11:
                        ApplicationInfo applicationInfo2 = context.getApplicationInfo();
                        obj = applicationInfo2 != null ? String.valueOf(applicationInfo2.minSdkVersion) : "";
                        break;
                    case 12:
                        // Features are checked in the order tv, watch, auto, embedded, and the
                        // first match wins. No match gives "".
                        obj = context.getPackageManager().hasSystemFeature("android.hardware.type.television") ? "tv"
                                : context.getPackageManager().hasSystemFeature("android.hardware.type.watch") ? "watch"
                                : context.getPackageManager().hasSystemFeature("android.hardware.type.automotive") ? "auto"
                                : context.getPackageManager().hasSystemFeature("android.hardware.type.embedded") ? "embedded"
                                : "";
                        break;
                    default:
                        // Every other kind reports the installer package name, passed through
                        // FirebaseCommonRegistrar.a.
                        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                        obj = installerPackageName != null ? FirebaseCommonRegistrar.a(installerPackageName) : "";
                        break;
                }
                return new LibraryVersion(str, obj);
            default:
                String str2 = this.libraryName;
                ComponentDefinition componentDefinition = (ComponentDefinition) this.provider;
                try {
                    // The section is named after the library. The finally block ends it even when
                    // the factory throws, which keeps the sections balanced.
                    Trace.beginSection(str2);
                    return componentDefinition.factory.create(componentContainer);
                } finally {
                    Trace.endSection();
                }
        }
    }
}
