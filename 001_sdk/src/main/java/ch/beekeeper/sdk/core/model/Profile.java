/*
 * Wraps a user's public profile: an outer Profile holds one User with name, avatar, role, creation
 * date, activity totals and an array of key-value custom fields. Callers reach the data through
 * getUser and then through the nested getters. getFirstLastName scans the custom fields for the
 * first-name and last-name entries and joins them.
 */
package ch.beekeeper.sdk.core.model;

import android.text.TextUtils;

import java.util.Date;

public class Profile {

    private User user;

    public User getUser() {
        return user;
    }

    public static class User {

        private String avatar;
        private String name;
        private String display_name;
        private String display_name_extension;
        private Date created;
        private boolean confirmed;
        private Field[] custom_fields;
        private String profile;
        private String role;
        private int total_likes;
        private int total_posts;
        private int total_comments;

        public boolean isConfirmed() {
            return confirmed;
        }

        public Date getCreated() {
            // Returns a copy of the stored date, or null when none is set.
            return created != null ? new Date(created.getTime()) : null;
        }

        public int getTotal_likes() {
            return total_likes;
        }

        public int getTotal_posts() {
            return total_posts;
        }

        public int getTotal_comments() {
            return total_comments;
        }

        public String getRole() {
            return role;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getName() {
            return name;
        }

        public String getDisplay_name() {
            return display_name;
        }

        public String getDisplay_name_extension() {
            return display_name_extension;
        }

        public String getProfile() {
            return profile;
        }

        public Field getCustom_field(int position) {
            // Has no bounds or null check: custom_fields must be non-null and position must lie
            // between 0 and length-1, or an exception is thrown.
            return custom_fields[position];
        }

        public Field[] getCustom_fields() {
            // Shallow clone: the array is new but its Field objects are shared; custom_fields must
            // not be null.
            return custom_fields.clone();
        }

        /**
         * Joins the firstname and lastname field values with one space. If either is missing or
         * empty the result is "": firstname "A" with lastname "B" gives "A B", but firstname "A"
         * alone gives "". When a key appears more than once, the last match wins.
         */
        public String getFirstLastName() {
            String firstName = "";
            String lastName = "";

            // A null field array leaves both names empty, so the method returns "".
            if (custom_fields != null) {
                for (Field field : custom_fields) {
                    if (field.getKey().equals("firstname"))
                        firstName = field.getValue();
                    if (field.getKey().equals("lastname"))
                        lastName = field.getValue();
                }
            }
            if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName))
                return firstName + " " + lastName;
            else return "";
        }
    }
}
