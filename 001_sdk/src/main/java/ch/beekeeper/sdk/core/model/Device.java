/*
 * Describes this device and app build together with a given token. The id comes from the
 * preferences' unique device id, the system is always "Android", and the app id is the package
 * name. Created and modified are not assigned by the constructor and stay null unless set
 * directly.
 */
package ch.beekeeper.sdk.core.model;

import android.content.Context;
import android.os.Build;

import ch.beekeeper.sdk.core.preferences.BeekeeperPreferences;

import java.util.Date;

public class Device
{
    private String id;
    private String system;
    private String version;
    private String token;
    private String app_id;
    private String app_version;
    private Date created;
    private Date modified;

    public Device(Context context,
                  String token,
                  BeekeeperPreferences settings)
    {
        this.id = settings.getUniqueDeviceId();
        this.system = "Android";
        // Concatenating with "" turns the int into decimal text, so SDK level 21 becomes "21".
        this.version = Build.VERSION.SDK_INT + "";
        this.token = token;
        this.app_id = context.getPackageName();
        // A fixed literal, not read from the installed package, so it changes only when this line
        // does.
        this.app_version = "1.7.6";
    }

    public String getId()
    {
        return id;
    }

    public String getSystem()
    {
        return system;
    }

    public String getVersion()
    {
        return version;
    }

    public String getToken()
    {
        return token;
    }

    public String getApp_id()
    {
        return app_id;
    }

    public String getApp_version()
    {
        return app_version;
    }

    public Date getCreated()
    {
        // Both date getters return copies; null stays null.
        return created != null ? new Date(created.getTime()) : null;
    }

    public Date getModified()
    {
        return modified != null ? new Date(modified.getTime()) : null;
    }
}
