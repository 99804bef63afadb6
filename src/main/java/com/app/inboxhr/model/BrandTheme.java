/*
 * Builds a color theme from a JSON object, or from built-in defaults when that object is null. The
 * hex strings are then turned into packed color ints with Color.parseColor. The constructor fills
 * the string fields first and parses them afterwards, and the getters expose only the parsed ints
 * plus the logo and icon URLs.
 */
package com.app.inboxhr.model;

import android.graphics.Color;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandTheme implements Serializable {

  private int businessId;
  private String logoUrl;
  private String iconUrl;
  private String primaryColor;
  private String secondaryColor;
  private String mainBackground;
  private String mainText;
  private String secondaryText;
  private String textInverse;
  private String separator;
  private String alternateBackground;
  /**
   * These ints hold the parsed forms of the hex strings above; the color getters return them
   * without parsing again.
   */
  private int primaryColorInt;
  private int secondaryColorInt;
  private int mainBackgroundInt;
  private int mainTextInt;
  private int secondaryTextInt;
  private int textInverseInt;
  private int separatorInt;
  private int alternateBackgroundInt;

  public BrandTheme(JSONObject themeObject) {
    // Set before the try so that a theme without "logo" or "icon", or with a null input, still
    // reports "" for these URLs.
    logoUrl = "";
    iconUrl = "";
    try {
      if (themeObject == null) {
        // set defaults
        businessId = 1;
        logoUrl = "";
        iconUrl = "";
        primaryColor = "#3c5a96";
        secondaryColor = "#5890ff";
        mainBackground = "#ffffff";
        mainText = "#000000";
        secondaryText = "#9197a3";
        textInverse = "#ffffff";
        separator = "#d3d6db";
        alternateBackground = "#ececec";
      } else {
        // Every key here is required except logo and icon. If any one is missing, the
        // parseColor step below is skipped, so all eight color ints stay 0, which is fully
        // transparent black.
        businessId = themeObject.getInt("business_id");
        primaryColor = themeObject.getString("primary");
        secondaryColor = themeObject.getString("secondary");
        mainBackground = themeObject.getString("main_background");
        mainText = themeObject.getString("main_text");
        secondaryText = themeObject.getString("secondary_text");
        textInverse = themeObject.getString("text_inverse");
        separator = themeObject.getString("separator");
        alternateBackground = themeObject.getString("alternate_background");
        // optJSONObject returns null when the key is absent, so logo and icon are optional. If
        // either is present but has no "2x", getString throws, which also skips the color parsing.
        JSONObject logo = themeObject.optJSONObject("logo");
        if (logo != null) logoUrl = logo.getString("2x");
        JSONObject icon = themeObject.optJSONObject("icon");
        if (icon != null) iconUrl = icon.getString("2x");
      }
      // Color.parseColor turns "#RRGGBB" into an opaque ARGB int; for example, "#3c5a96" becomes
      // 0xFF3C5A96. Only JSONException is caught here, so a string that parseColor rejects escapes
      // the constructor as an IllegalArgumentException.
      primaryColorInt = Color.parseColor(primaryColor);
      secondaryColorInt = Color.parseColor(secondaryColor);
      mainBackgroundInt = Color.parseColor(mainBackground);
      mainTextInt = Color.parseColor(mainText);
      secondaryTextInt = Color.parseColor(secondaryText);
      textInverseInt = Color.parseColor(textInverse);
      separatorInt = Color.parseColor(separator);
      alternateBackgroundInt = Color.parseColor(alternateBackground);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public String getLogoUrl() {
    return logoUrl;
  }

  public String getIconUrl() {
    // Replaces a null with "" before returning, so callers always receive a non-null string.
    if (iconUrl == null) iconUrl = "";
    return iconUrl;
  }

  public int getPrimaryColor() {
    return primaryColorInt;
  }

  public int getSecondaryColor() {
    return secondaryColorInt;
  }

  public int getMainBackgroundColor() {
    return mainBackgroundInt;
  }

  public int getMainTextColor() {
    return mainTextInt;
  }

  public int getSecondaryTextColor() {
    return secondaryTextInt;
  }

  public int getTextInverseColor() {
    return textInverseInt;
  }

  public int getSeparatorColor() {
    return separatorInt;
  }

  public int getAlternateBackgroundColor() {
    return alternateBackgroundInt;
  }

}
