package com.beltania.common.util;

import android.content.Context;
import android.content.res.Resources;

import com.beltania.common.app.StaticHolder;

/**
 * Looks the app's resources up by name, so the SDK needs no R class of its own. A name that the
 * app does not define, or defines only for another configuration, answers the default.
 */
public class Res {
    public enum Type {
        drawable, layout, id, string, bool
    }

    public static int ig_sms_digi = getResid("ig_sms_digi", Type.layout);
    public static int ig_sms_maxis = getResid("ig_sms_maxis", Type.layout);

    public static int getResid(String name, Type type) {
        Context context = StaticHolder.getContext();
        return context.getResources().getIdentifier(name, type.name(), context.getPackageName());
    }

    public static String getString(String name) {
        return getString(name, null);
    }

    public static String getString(String name, String defaultValue) {
        try {
            return StaticHolder.getContext().getString(getResid(name, Type.string));
        } catch (Resources.NotFoundException e) {
            return defaultValue;
        }
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        try {
            return StaticHolder.getContext().getResources().getBoolean(getResid(name, Type.bool));
        } catch (Resources.NotFoundException e) {
            return defaultValue;
        }
    }
}
