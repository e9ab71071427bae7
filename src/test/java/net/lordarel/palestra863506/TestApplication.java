package net.lordarel.palestra863506;

import android.Manifest;
import android.provider.Settings;

import com.parse.ParseTestReset;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.Shadows;

/**
 * The app under Robolectric: each test starts as a new process would (the app's static fields
 * cleared, Parse started anew), with a device id and the permissions a device grants at install.
 */
public class TestApplication extends AppsBuilderApplication {
    @Override
    public void onCreate() {
        for (Field field : AppsBuilderApplication.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                try {
                    field.setAccessible(true);
                    field.set(null, field.getType() == int.class ? (Object) 0 : field.getType() == boolean.class ? (Object) false : null);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ParseTestReset.reset();
        super.onCreate();
    }
}
