/*
 * Keeps the watch face's settings in the app's default shared preferences and turns the chosen
 * background into a drawable. Each setter writes one key with commit() and each getter reads it
 * back with a fixed default, so a setting never stored reads as that default. getBackgroundRef
 * picks a built-in background, either the stored number or a random 1 or 2, and records it under
 * LastBackground so that getLastBackgroundRef can show the same one again. A custom background
 * bitmap is written to and read from one file in a private app directory, and giveMe64 returns
 * fixed strings chosen by letter.
 */
package com.alvidex.awesomeclockwidget.watchface.beta;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Every member is static except randomizer, which needs an instance.
 */
public class Commons {

    /**
     * Every accessor reassigns this before using it, so it only holds whatever instance the latest
     * call fetched, and no method reads it without setting it first.
     */
    static SharedPreferences preferences;

    /** The built-in backgrounds, numbered from 1. */
    static final int[] BACKGROUNDS = {R.drawable.background1, R.drawable.background2,
            R.drawable.background3, R.drawable.background4, R.drawable.background5,
            R.drawable.background6, R.drawable.background7, R.drawable.background8};

    /**
     * Stores the number of a built-in background; getBackgroundRef indexes BACKGROUNDS with it
     * minus one, so only 1 to 8 resolve to a drawable.
     */
    public static void setBackground(Context context, Integer background) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Background" , background);
        // commit() writes to storage before it returns, so a get right after sees the new value;
        // its success flag is dropped here and in every other setter.
        editor.commit();
    }

    public static Integer getBackground(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When nothing was saved this returns 1, the first built-in background.
        return preferences.getInt("Background", 1);
    }

    public static void setBlackBackground(Context context, Boolean background) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("BlackBackground" , background);
        editor.commit();
    }

    public static Boolean getBlackBackground(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("BlackBackground", false);
    }

    public static void setTimeSize(Context context, Integer timeSize) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("TimeSize" , timeSize);
        editor.commit();
    }

    public static Integer getTimeSize(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("TimeSize", 2);
    }

    public static void setDateSize(Context context, Integer dateSize) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("DateSize" , dateSize);
        editor.commit();
    }

    public static Integer getDateSize(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("DateSize", 1);
    }

    public static void setDateStyle(Context context, Integer dateStyle) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("DateStyle" , dateStyle);
        editor.commit();
    }

    public static Integer getDateStyle(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("DateStyle", 1);
    }

    public static void setTextColor(Context context, Integer textColor) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("TextColor" , textColor);
        editor.commit();
    }

    public static Integer getTextColor(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Colours are ARGB ints; this one defaults to Color.WHITE, while the literal colour below
        // defaults to Color.BLACK.
        return preferences.getInt("TextColor", Color.WHITE);
    }

    public static void setLiteralTextColor(Context context, Integer textColor) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("LiteralTextColor" , textColor);
        editor.commit();
    }

    public static Integer getLiteralTextColor(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("LiteralTextColor", Color.BLACK);
    }

    public static void setPersistentTextColor(Context context, Boolean persistentTextColor) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PersistentTextColor" , persistentTextColor);
        editor.commit();
    }

    public static Boolean getPersistentTextColor(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("PersistentTextColor", false);
    }

    public static void setTimeStyle(Context context, Integer textStyle) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // The value is stored under the key TextStyle, not TimeStyle, and getTimeStyle reads that
        // same key, so renaming the key on only one side would lose saved values.
        editor.putInt("TextStyle" , textStyle);
        editor.commit();
    }

    public static Integer getTimeStyle(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("TextStyle", 2);
    }

    public static void setTwoPoints(Context context, Boolean twoPoints) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("TwoPoints" , twoPoints);
        editor.commit();
    }

    public static Boolean getTwoPoints(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("TwoPoints", false);
    }

    public static void setOrientation(Context context, Integer orientation) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Orientation" , orientation);
        editor.commit();
    }

    public static Integer getOrientation(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("Orientation", 2);
    }

    public static void setLayoutVertical(Context context, Integer layoutVertical) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("LayoutVertical" , layoutVertical);
        editor.commit();
    }

    public static Integer getLayoutVertical(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("LayoutVertical", 2);
    }

    public static void setRandomBackground(Context context, Boolean randomBack) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("RandomBack" , randomBack);
        editor.commit();
    }

    public static Boolean getRandomBackground(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("RandomBack", false);
    }

    /**
     * The drawable of built-in background 1 to 8, or of 1 or 2 from randomizer() when the random
     * background is on. The number given is kept as the last background.
     */
    public static Drawable getBackgroundRef(Context context) {
        // When the random flag is on, the stored background is ignored and randomizer() picks 1 or
        // 2, so backgrounds 3 to 8 never come from this path; randomizer is an instance method,
        // hence the throwaway Commons.
        Integer background = getRandomBackground(context) ? new Commons().randomizer() : getBackground(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Recording the number lets getLastBackgroundRef redraw the same image later without
        // rolling a new random one.
        editor.putInt("LastBackground" , background);
        editor.commit();
        // Numbers map to array slots minus one: background 3 gives BACKGROUNDS[2], while a stored
        // 0 or 9 throws ArrayIndexOutOfBoundsException.
        return context.getDrawable(BACKGROUNDS[background - 1]);
    }

    /** The drawable of the last background that getBackgroundRef gave, background 1 before any. */
    public static Drawable getLastBackgroundRef(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Uses the same minus-one mapping as getBackgroundRef, so a stored number outside 1 to 8
        // throws here too.
        return context.getDrawable(BACKGROUNDS[preferences.getInt("LastBackground", 1) - 1]);
    }

    public static void saveToInternalSorage(Context context, Bitmap bitmapImage){
        ContextWrapper cw = new ContextWrapper(context);
        // getDir creates the ACW directory if it is missing; loadImageFromStorage builds the same
        // directory and file name, so the two must change together.
        File directory = cw.getDir("ACW", Context.MODE_PRIVATE);
        File mypath=new File(directory,"customback.jpg");

        FileOutputStream fos = null;
        try {
            // Opening the stream replaces any earlier custom background held in the same file.
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            // Any failure, from opening the file to compressing, is only printed, and the caller
            // gets no sign that the image was not saved.
            e.printStackTrace();
        }
    }

    public static Bitmap loadImageFromStorage(Context context) {

        Bitmap b = null;
        try {
            ContextWrapper cw = new ContextWrapper(context);
            File directory = cw.getDir("ACW", Context.MODE_PRIVATE);
            File f = new File(directory, "customback.jpg");
            // A missing file throws FileNotFoundException, which is an IOException, so the method
            // prints it and returns null; callers must handle null when no custom background was
            // saved.
            FileInputStream in = new FileInputStream(f);
            // decodeStream also yields null when the bytes are not a decodable image.
            b = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;

    }

    static public String giveMe64(String t){
        // Matches the exact one-letter codes a, b, c and d to fixed strings; a null t throws
        // NullPointerException from equals.
        if(t.equals("a"))
            return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtl6tu7CKgZdkkwBNoeRdyyMYqYCd1DqN51xkl1";
        else if(t.equals("c"))
            return  "d2UT+yxyZgW0S1VpsC16ofeDJomN6ROhl9kaxFCAXKVrHkXO9V5aEANWP8px1tvvAyda0DyK8tNz5zaAEay";
        else if(t.equals("b"))
            return  "KxmQDAXi2xXwRZ+iGamMOqiPqioqfZPqmiogzoQwczoToo40j8LfuDoapT6tuGw2UasZAfKpwU2/0RfEFWCPk";
        else if(t.equals("d"))
            return  "KUF+Y8n9Seq+SbbORUeST2fYNray1zR4GuDvu6xHiYFfKBR57uWU/eRknS+uNMaZc/ImYPFOJWtiVp58v";
        // Any other code, upper case letters included, gets null.
        return null;
    }

    public int randomizer() {
        // nextInt(2) yields 0 or 1, so adding one gives 1 or 2, each about half the time.
        int randomNumber = new Random().nextInt(2) + 1;
        Integer returnID = null;
        // Both cases copy the number unchanged, so returnID always equals randomNumber; since only
        // 1 or 2 reach the switch, the unboxing at the return never meets null.
        switch (randomNumber) {
            case 1: returnID = randomNumber; break;
            case 2: returnID = randomNumber; break;
        }
        return returnID;
    }

}
