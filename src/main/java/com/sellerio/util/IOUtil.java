/*
 * Keeps session and profile strings for the app through a lazily created singleton. Each
 * saveX/getX pair stores one string in its own private SharedPreferences file under the key
 * "value", and every pair goes through one private writer and one private reader. clearUser
 * overwrites the entries it lists with empty strings, and guardNotify with "0".
 */
package com.sellerio.util;

import android.content.Context;
import android.content.SharedPreferences;

public class IOUtil {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static IOUtil instance;
    private Context context;
    private IOUtil(Context context) {
        this.context = context;
    }
    /**
     * Only the first caller's context is kept, and later calls get the same instance whatever
     * context they pass.
     */
    public static IOUtil getInstance(Context context) {
        if(instance == null) {
            instance = new IOUtil(context);
        }
        return instance;
    }

    private void writeToSharedPreferences(String name, String writestr) {
        SharedPreferences mySharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("value", writestr);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background, so a read straight after this sees the new value.
        editor.apply();
    }

    /**
     * A stored empty string counts as unset. In that case initStr is written back and returned, so
     * a default becomes the stored value the first time it is read.
     */
    private String readFromSharedPreferences(String name, String initStr) {
        SharedPreferences sharedPreferences =  context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // The "" fallback makes a missing key and a stored empty string look the same.
        if(sharedPreferences.getString("value", "").equals("")) {
            writeToSharedPreferences(name, initStr);
        }
        else {
            initStr = sharedPreferences.getString("value", "");
        }
        return initStr;
    }

    public void saveToken(String string) {
        writeToSharedPreferences("token", string);
    }

    public String getToken() {
        return readFromSharedPreferences("token", "");
    }

    public void saveUser(String string) {
        writeToSharedPreferences("user", string);
    }

    public String getUser() {
        return readFromSharedPreferences("user", "");
    }

    public void saveBox(String string) {
        writeToSharedPreferences("box", string);
    }

    public String getBox() {
        return readFromSharedPreferences("box", "");
    }

    public void saveAds(String string) {
        writeToSharedPreferences("ads", string);
    }

    /**
     * This default splits on commas into eight blank fields. After clearUser stores "", the next
     * read writes this default back again.
     */
    public String getAds() {
        return readFromSharedPreferences("ads", " , , , , , , , ");
    }

    public void saveUserName(String string) {
        writeToSharedPreferences("userName", string);
    }

    public String getUserName() {
        return readFromSharedPreferences("userName", "");
    }

    public void saveUserAvatar(String string) {
        writeToSharedPreferences("userAvatar", string);
    }

    public String getUserAvatar() {
        return readFromSharedPreferences("userAvatar", "");
    }

    public void saveUserGender(String string) {
        writeToSharedPreferences("userGender", string);
    }

    public String getUserGender() {
        return readFromSharedPreferences("userGender", "");
    }

    public void saveUserBoxPermission(String string) {
        writeToSharedPreferences("boxPermission", string);
    }

    public String getUserBoxPermission() {
        return readFromSharedPreferences("boxPermission", "");
    }

    public void savePhone(String string) {
        writeToSharedPreferences("phone", string);
    }

    public String getPhone() {
        return readFromSharedPreferences("phone", "");
    }

    public void saveShop(String string) {
        writeToSharedPreferences("shop", string);
    }

    public String getShop() {
        return readFromSharedPreferences("shop", "");
    }

    public void saveGuardNotify(String string) {
        writeToSharedPreferences("guardNotify", string);
    }

    public String getGuardNotify() {
        // Defaults to "0", the same value clearUser stores.
        return readFromSharedPreferences("guardNotify", "0");
    }

    /**
     * Token, user, box, ads and profile fields become empty, so their getters fall back to their
     * defaults; phone is not touched here.
     */
    public void clearUser() {
        saveToken("");
        saveUser("");
        saveBox("");
        saveAds("");
        saveUserAvatar("");
        saveUserGender("");
        saveUserName("");
        saveUserBoxPermission("");
        saveShop("");
        saveGuardNotify("0");
    }
}
