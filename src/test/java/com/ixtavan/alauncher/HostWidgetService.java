/*
 * The host's app widget service, which Robolectric's AppWidgetHost and AppWidgetManager leave
 * unset: it grants or refuses direct binds, records the ids deleted from the host and hands out a
 * configure screen for the component a test names. Widget providers and their service are the
 * host's part, so tests install this in place of the system's.
 */
package com.ixtavan.alauncher;

import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import com.android.internal.appwidget.IAppWidgetService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

final class HostWidgetService implements InvocationHandler {
    static final String PACKAGE = "com.example.widgets";
    boolean allowBind;
    ComponentName configure;
    final List<Integer> deleted = new ArrayList<>();

    static HostWidgetService install() {
        HostWidgetService service = new HostWidgetService();
        Object proxy = Proxy.newProxyInstance(IAppWidgetService.class.getClassLoader(),
                new Class<?>[] {IAppWidgetService.class}, service);
        ReflectionHelpers.setStaticField(AppWidgetHost.class, "sService", proxy);
        ReflectionHelpers.setField(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()),
                "mService", proxy);
        return service;
    }

    /** A widget provider of package PACKAGE, labelled with its class name. */
    static AppWidgetProviderInfo provider(String name, int minHeight) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(PACKAGE, PACKAGE + "." + name);
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = PACKAGE;
        info.providerInfo.name = info.provider.getClassName();
        info.providerInfo.nonLocalizedLabel = name;
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.minHeight = minHeight;
        return info;
    }

    @Override public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "bindAppWidgetId":
                return allowBind;
            case "deleteAppWidgetId":
                deleted.add((Integer) args[1]);
                return null;
            case "createAppWidgetConfigIntentSender":
                Intent screen = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .setComponent(configure)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, (Integer) args[1]);
                return PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen,
                        PendingIntent.FLAG_IMMUTABLE).getIntentSender();
            default:
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }
    }
}
