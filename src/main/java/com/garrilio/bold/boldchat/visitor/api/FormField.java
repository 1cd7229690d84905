/*
 * Reads one form field from service JSON: its key, type, label branding key and options. The type
 * falls back to Text when its name matches no FormFieldType. The value, error branding key and
 * additional heading start null and are set later; Chat.fields reads the value when a form is
 * submitted.
 */
package com.garrilio.bold.boldchat.visitor.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of a form: its key, type, branded label and options, and the value the visitor gives.
 */
public class FormField
{
   private final String key;
   private final FormFieldType type;
   private final String labelBrandingKey;
   private final List<Option> options = new ArrayList<>();
   private String value;
   private String errorBrandingKey;
   private String additionalHeading;

   public FormField(JSONObject json)
   {
      key = json.optString("Key");
      // parseEnum ignores case and underscores, so "TEXT" gives Text.
      type = Chat.parseEnum(FormFieldType.values(), json.optString("Type"), FormFieldType.Text);
      labelBrandingKey = json.optString("Label");
      JSONArray jsonOptions = json.optJSONArray("Options");
      // A missing Options array leaves the list empty; each option keeps only its Name as a
      // branding key.
      for( int i = 0; jsonOptions != null && i < jsonOptions.length(); i++ ) {
         JSONObject option = jsonOptions.optJSONObject(i);
         options.add(new Option(option.optString("Name")));
      }
   }

   public String getKey() { return key; }

   public FormFieldType getType() { return type; }

   public String getLabelBrandingKey() { return labelBrandingKey; }

   public List<Option> getOptions() { return options; }

   public String getValue() { return value; }

   public void setValue(String value) { this.value = value; }

   public String getErrorBrandingKey() { return errorBrandingKey; }

   public void setErrorBrandingKey(String errorBrandingKey) { this.errorBrandingKey = errorBrandingKey; }

   public void setAdditionalHeading(String additionalHeading) { this.additionalHeading = additionalHeading; }

   /**
    * A choice of a select field, shown by its branded name.
    */
   public static class Option
   {
      private final String nameBrandingKey;

      public Option(String nameBrandingKey) { this.nameBrandingKey = nameBrandingKey; }

      public String getNameBrandingKey() { return nameBrandingKey; }
   }
}
