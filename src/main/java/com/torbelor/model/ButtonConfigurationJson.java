/*
 * Holds one button layout: four button entries, several image names, and integer badge offsets and
 * paddings. fromJson uses Gson to match JSON keys to the public fields by name; a key that is
 * absent leaves its field null.
 */
package com.torbelor.model;

import com.google.gson.Gson;

public class ButtonConfigurationJson {

    public String button1;
    public String button2;
    public String button3;
    public String button4;
    public String backgroundImage;
    public String bizAppHeaderImage;
    public String scrollBarImage;
    public String shareButtonImage;
    public Integer phoneBadgeOffsetX;
    public Integer phoneBadgeOffsetY;
    public Integer tabletBadgeOffsetX;
    public Integer tabletBadgeOffsetY;
    public Integer paddingTop;
    public Integer paddingSides;
    public Integer paddingBetween;
    public Integer defaultWidth;

    /**
     * Gson returns null for null input, so callers must handle a null result.
     */
    public static ButtonConfigurationJson fromJson(String jsonStr) {
        Gson gson = new Gson();
        ButtonConfigurationJson configuration;
        configuration = gson.fromJson(jsonStr, ButtonConfigurationJson.class);
        return configuration;
    }
}
