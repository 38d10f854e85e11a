/*
 * Loads one language's XML file from the app's data directory when constructed, then rewrites
 * strings by replacing each ##TRANS_key## placeholder with the text of the first element whose tag
 * name is that key. The parsed DOM is the only state the constructor and translate share. If
 * loading fails it stays null, and translate then returns its input unchanged.
 */
package com.tellalin.soundtouch.nuremberg;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellalin.soundtouch.nuremberg.common.NuremIds;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LanguageTranslator {

     private static final String TAG = NuremIds.toNuremId("LangController");

     /**
      * The group is non-greedy, so in "##TRANS_a## and ##TRANS_b##" the first find stops at
      * "##TRANS_a##" and does not run on to the last "##".
      */
     private static final Pattern TRANSLATION_PATTERN = Pattern.compile("##TRANS_(.*?)##");
     /**
      * Stays null unless the constructor's parse succeeds; translate checks it before any lookup.
      */
     private Document document = null;


       public LanguageTranslator(Context context, String language) {


           SharedPreferences settings = context.getSharedPreferences("GABBO_PREF", Context.MODE_MULTI_PROCESS);
           // With curr_dir "v2" and language "de" this gives "app_v2/lang/lang_de.xml", resolved
           // against the application's data directory.
           String fileName = String.format("app_%s/lang/lang_%s.xml", settings.getString("curr_dir",""), language);
           File langFile = new File(context.getApplicationInfo().dataDir, fileName);
          SoundTouchLogger.logInfo(TAG,langFile.getAbsolutePath() + " : " + langFile.exists());

           FileInputStream fileInputStream = null;

           try {
               DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
               DocumentBuilder builder = builderFactory.newDocumentBuilder();
               fileInputStream = new FileInputStream(langFile);
               document = builder.parse(fileInputStream);
           } catch (Exception e) {
               SoundTouchLogger.logDebugException(TAG, " Unable to process Language File", e);
           } finally {
               // Closing in finally releases the stream even when parse throws; a failed close is
               // only logged.
               if (fileInputStream != null) {
                   try {
                       fileInputStream.close();
                   } catch (Exception e) {
                       SoundTouchLogger.logDebugException(TAG, " Unable to close fileInputStream", e);
                   }
               }
           }

    }


    /**
     * Replace each ##TRANS_key## placeholder with the text of the matching element of the loaded language file
     *
     * @param value - String the value to process
     *
     * @param lowerCaseTrans - whether the key is lower-cased before the lookup
     * @return String the translated value
     */
    public String translate(String value, boolean lowerCaseTrans) {

        String newStr = value;

        if (document != null) {
            // Each pass re-matches from the start of the updated string and stops only when no
            // placeholder is left.
            while (true) {

                Matcher matcher = TRANSLATION_PATTERN.matcher(newStr);
                if (matcher.find()) {
                    String match = newStr.substring(matcher.start(), matcher.end());
                    // Key extraction, traced: "##TRANS_song_title##" split at its first "_" gives
                    // "song_title##", and cutting at the first "#" gives "song_title", so keys may
                    // contain underscores but not "#".
                    String[] frags = match.split("_", 2);
                    String key = frags[1].split("#")[0];

                    if(lowerCaseTrans) {
                        key = key.toLowerCase();
                    }

                    // A key with no matching element still removes its placeholder, replacing it
                    // with empty text.
                    String newValue = "";

                    NodeList nodeList = document.getElementsByTagName(key);
                    if (nodeList.getLength() > 0) {
                        newValue = ((Element)nodeList.item(0)).getTextContent();
                    }


                    // String.replace substitutes every occurrence of this exact placeholder, so
                    // repeated placeholders cost one lookup.
                    newStr = newStr.replace(match, newValue);
                } else {
                    break;
                }
            }

            SoundTouchLogger.logInfo(TAG, String.format("translate \"%s\" to \"%s\"", value, newStr));
        } else {
            SoundTouchLogger.logDebug(TAG, "Language Translations is not avilable");
        }

        return newStr;
    }


}
