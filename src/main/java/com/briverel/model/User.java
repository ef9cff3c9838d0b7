/*
 * Models the signed-in user and persists it as a single JSON string under one preferences key.
 * fromPrefs builds a User and fills it through fromJson. saveToPrefs writes the output of toJson
 * back under the same key, so both methods must keep using the same field names. Getters supply
 * defaults for role and city when they are unset.
 */
package com.briverel.model;

import android.content.Context;

import com.briverel.api.model.UserLocation;
import com.briverel.utils.LocalPrefs;
import com.briverel.utils.PrefsWrapper;

import org.json.JSONObject;

public class User {
    public static final int ROLE_PASSENGER = 1;
    public static final int ROLE_CAROWER = 2;

    /**
     * Defaults apply whenever a key is absent from the stored JSON, because fromJson only calls a
     * setter when the key exists.
     */
    private String username = "";
    private String password = "";
    private String nickname = "";
    private String phone = "";
    private int role = -1;
    private int sex = -1;

    private UserLocation city;

    /**
     * Returns true only for a non-empty string that parses fully. A null or empty input leaves
     * every field untouched and returns false. A parse or type error is swallowed and also returns
     * false, but any setters that already ran keep their values, so the object can end up partly
     * filled.
     */
    public boolean fromJson(String userJson) {
        boolean result = false;
        try {
            if (userJson != null && userJson.length() != 0) {
                JSONObject jsonRoot = new JSONObject(userJson);
                if (jsonRoot.has("username")) {
                    setUsername(jsonRoot.getString("username"));
                }
                if (jsonRoot.has("password")) {
                    setPassword(jsonRoot.getString("password"));
                }
                if (jsonRoot.has("nickname")) {
                    setNickname(jsonRoot.getString("nickname"));
                }
                if (jsonRoot.has("phone")) {
                    setPhone(jsonRoot.getString("phone"));
                }
                if (jsonRoot.has("role")) {
                    setRole(jsonRoot.getInt("role"));
                }
                if (jsonRoot.has("sex")) {
                    setSex(jsonRoot.getInt("sex"));
                }

                if (jsonRoot.has("city")) {
                    city = new UserLocation();
                    city.fromJson(jsonRoot.getString("city"));
                }
                result = true;
            }
        } catch (Exception e) {
            //ignore
        }
        return result;
    }

    /**
     * The User is always returned even when nothing is stored, so callers get the default values
     * rather than null.
     */
    public static User fromPrefs(Context context) {
        User user = new User();
        String userJson = PrefsWrapper.Prefs.getString("f5g5s3f", true);
        user.fromJson(userJson);
        return user;
    }

    public boolean saveToPrefs(Context context) {
        boolean result = PrefsWrapper.Prefs.putString("f5g5s3f", this.toJson(), true);
        return result;
    }

    /**
     * Role goes through getRole, so an unset -1 is written as 1. getCity() creates a location from
     * LocalPrefs.cityCode on demand, so a city entry is written even if none was loaded.
     */
    private String toJson() {
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("username", getUsername());
            jsonObject.put("password", getPassword());
            jsonObject.put("nickname", getNickname());
            jsonObject.put("phone", getPhone());
            jsonObject.put("role", getRole());
            jsonObject.put("sex", getSex());

            if (getCity() != null) {
                jsonObject.put("city", getCity().toJson());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public String getUsername() {
        return username;
    }

    /**
     * Only username ignores null; the other String setters store null as given.
     */
    public void setUsername(String username) {
        if (username != null) {
            this.username = username;
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * An unset role is turned into ROLE_PASSENGER and stored, so after the first call the field
     * holds 1 instead of -1.
     */
    public int getRole() {
        if (role == -1) {
            role = ROLE_PASSENGER;
        }
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public UserLocation getCity() {
        if (city == null) {
            city = new UserLocation();
            city.setCityCode(LocalPrefs.cityCode);
        }
        return city;
    }

    public void setCity(UserLocation city) {
        this.city = city;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }
}
