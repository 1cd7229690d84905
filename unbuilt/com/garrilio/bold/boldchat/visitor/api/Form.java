/*
 * Parses a JSON Fields array into form fields, kept in order in a list and by key in a map.
 */
package com.garrilio.bold.boldchat.visitor.api;

import com.garrilio.bold.boldchat.visitor.api.json.JSONArray;
import com.garrilio.bold.boldchat.visitor.api.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class Form
{
   /**
    * Stays null when the JSON has no Fields array, so getFormFields then returns null, while the
    * key map is still created empty.
    */
   private ArrayList<FormField> formFields= null;
   private HashMap<String, FormField> formFieldsByKey;

   @Nullable
   public String getTrackPrefix() {
      return null;
   }

   protected Form(JSONObject jsonForm)
   {
      JSONArray jsonFields = jsonForm.optJSONArray("Fields");
      formFieldsByKey = new HashMap<>();
      if( jsonFields != null ) {
         formFields = new ArrayList<>();
         for( int i = 0; i < jsonFields.length(); i++ ) {
            FormField ff = new FormField(jsonFields.optJSONObject(i));
            formFields.add(ff);
            // If two fields share a key, the later one replaces the earlier in the map, but both
            // stay in the list.
            formFieldsByKey.put(ff.getKey(), ff);
         }
      }

   }

   public List<FormField> getFormFields(){return formFields;}

   public FormField getFormField(String key)
   {
      return formFieldsByKey.get(key);
   }
}
