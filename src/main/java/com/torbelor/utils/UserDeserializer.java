package com.torbelor.utils;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.torbelor.model.User;

import java.lang.reflect.Type;
import java.util.Map;

/*
 * Reads the reply of api/getUser.php into a User. The reply is
 *   {"results":{"status":"active", "userID":12, "primaryGroupID":2, "username":"...", "firstName":"...", ...}}
 * The user fields sit inside "results" next to "status", each under the name of its User field (below).
 * Integers may come as numbers or as numeric strings. A missing or null string reads as "", a missing int
 * as null, except primaryGroupID, show_deductr and show_view_app, which read as 0. syncStatus is not sent.
 * For a wrong password or an unknown user the reply is {"results":{"status":"not_found"}}: no userID, so
 * getUserID() of the User returned is null.
 */
public class UserDeserializer implements JsonDeserializer<User> {

    private static final String[] STRING_FIELDS = {
            "username", "ssoToken", "foreignKey", "enrollerID", "firstName", "lastName", "email", "phone",
            "address", "comments", "personalURL", "eCommerceURL", "enrollmentURL", "eventURL", "enrollment_url",
            "events_url", "reports_url", "virtual_office_url", "server_deductr_url", "server_taxbot_url",
            "storeAccess", "presentationAccess", "payload", "receiptData", "codeUsed", "groupIDs",
            "facebookURL", "twitterURL", "linkedinURL", "youtubeURL", "pinterestURL", "tumblrURL", "googleURL",
            "blogURL"
    };

    // int fields the callers unbox; the other ints are userID and syncStatus
    private static final String[] ZERO_INT_FIELDS = {"primaryGroupID", "show_deductr", "show_view_app"};

    public UserDeserializer() {
    }

    @Override
    public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject results = json.getAsJsonObject().getAsJsonObject("results");

        JsonObject fields = new JsonObject();
        if (results != null) {
            for (Map.Entry<String, JsonElement> entry : results.entrySet()) {
                if (!entry.getValue().isJsonNull()) {
                    fields.add(entry.getKey(), entry.getValue());
                }
            }
        }
        for (String name : STRING_FIELDS) {
            if (!fields.has(name)) {
                fields.addProperty(name, "");
            }
        }
        for (String name : ZERO_INT_FIELDS) {
            if (!fields.has(name)) {
                fields.addProperty(name, 0);
            }
        }

        // the field names of User are the keys; Gson reads numeric strings into the Integer fields
        return new Gson().fromJson(fields, User.class);
    }
}
