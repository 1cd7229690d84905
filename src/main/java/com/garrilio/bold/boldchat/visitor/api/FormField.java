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
   private final boolean required;
   private final List<Option> options = new ArrayList<>();
   private String value;
   private String errorBrandingKey;
   private String additionalHeading;

   public FormField(JSONObject json)
   {
      key = json.optString("Key");
      type = Chat.parseEnum(FormFieldType.values(), json.optString("Type"), FormFieldType.Text);
      labelBrandingKey = json.optString("Label");
      required = json.optBoolean("Required");
      JSONArray jsonOptions = json.optJSONArray("Options");
      for( int i = 0; jsonOptions != null && i < jsonOptions.length(); i++ ) {
         JSONObject option = jsonOptions.optJSONObject(i);
         options.add(new Option(option.optString("Name"), option.optString("Value")));
      }
   }

   public String getKey() { return key; }

   public FormFieldType getType() { return type; }

   public String getLabelBrandingKey() { return labelBrandingKey; }

   public boolean isRequired() { return required; }

   public List<Option> getOptions() { return options; }

   public String getValue() { return value; }

   public void setValue(String value) { this.value = value; }

   public String getErrorBrandingKey() { return errorBrandingKey; }

   public void setErrorBrandingKey(String errorBrandingKey) { this.errorBrandingKey = errorBrandingKey; }

   public String getAdditionalHeading() { return additionalHeading; }

   public void setAdditionalHeading(String additionalHeading) { this.additionalHeading = additionalHeading; }

   /**
    * A choice of a select field: its branded name and the value sent for it.
    */
   public static class Option
   {
      private final String nameBrandingKey;
      private final String value;

      public Option(String nameBrandingKey, String value)
      {
         this.nameBrandingKey = nameBrandingKey;
         this.value = value;
      }

      public String getNameBrandingKey() { return nameBrandingKey; }

      public String getValue() { return value; }
   }
}
