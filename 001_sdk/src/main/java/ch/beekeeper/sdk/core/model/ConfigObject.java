/*
 * Groups a site's configuration into four nested parts: feature flags, styling, general
 * information and integrations. No constructor or setter assigns any field. A freshly built
 * instance therefore returns null from every object or string getter and false from every flag.
 */
package ch.beekeeper.sdk.core.model;

public class ConfigObject
{
    /**
     * Null until set; calling a flag method on a null result of getFeature_flags throws.
     */
    private FeatureFlags feature_flags;

    private Styling styling;
    private General general;
    private Integrations integrations;

    public ConfigObject()
    {
    }

    public FeatureFlags getFeature_flags()
    {
        return feature_flags;
    }

    public Integrations getIntegrations()
    {
        return integrations;
    }

    public Styling getStyling()
    {
        return styling;
    }

    public General getGeneral()
    {
        return general;
    }

    /**
     * Site identity strings: name, tagline, url, subdomain and supprot_email, each returned as
     * stored.
     */
    public static class General
    {

        private String tagline;
        private String name;
        private String url;
        private String subdomain;
        private String supprot_email;

        public String getName()
        {
            return name;
        }

        public String getTagline()
        {
            return tagline;
        }

        public String getUrl()
        {
            return url;
        }

        public String getSubdomain()
        {
            return subdomain;
        }

        public String getSupprot_email()
        {
            return supprot_email;
        }
    }

    /**
     * Logo, color and icon values kept as plain strings and returned unparsed; no color format is
     * checked here.
     */
    public static class Styling
    {
        private String logo;
        private String color;
        private String color_background;
        private String color_link;
        private String appicon;
        private String favicon;

        public Styling()
        {
        }

        public String getColor()
        {
            return color;
        }

        public String getColor_background()
        {
            return color_background;
        }

        public String getColor_link()
        {
            return color_link;
        }

        public String getLogo()
        {
            return logo;
        }

        public String getFavicon()
        {
            return favicon;
        }

        public String getAppicon()
        {
            return appicon;
        }
    }

    /**
     * Two string settings, ganalytics and fbappid, returned as stored, null when unset.
     */
    public static class Integrations
    {
        private String ganalytics;
        private String fbappid;

        public Integrations()
        {
        }

        public String getGanalytics()
        {
            return ganalytics;
        }

        public String getFbappid()
        {
            return fbappid;
        }
    }

    /**
     * Ten independent boolean switches, each false by default. The getters use the prefixes
     * allows, is, show and can, but each one only returns its own field.
     */
    public static class FeatureFlags
    {
        private boolean device_auth;
        private boolean signup;
        private boolean sso;
        private boolean user_directory;
        private boolean employee_badge;
        private boolean digest_enabled;
        private boolean photo_upload;
        private boolean edit_name;
        private boolean edit_email;
        private boolean edit_password;

        public FeatureFlags()
        {
        }

        public boolean allowsDevice_auth()
        {
            return device_auth;
        }

        public boolean allowsSignup()
        {
            return signup;
        }

        /**
         * Returns the sso field unchanged.
         */
        public boolean isSSO()
        {
            return sso;
        }

        public boolean showUser_directory()
        {
            return user_directory;
        }

        public boolean showEmployee_badge()
        {
            return employee_badge;
        }

        public boolean isDigest_enabled()
        {
            return digest_enabled;
        }

        public boolean allowsPhoto_upload()
        {
            return photo_upload;
        }

        /**
         * The three edit flags for name, email and password are separate; one being true says
         * nothing about the others.
         */
        public boolean canEditName()
        {
            return edit_name;
        }

        public boolean canEditEmail()
        {
            return edit_email;
        }

        public boolean canEditPassword()
        {
            return edit_password;
        }
    }

}
